/*
 * Exercises the main screen after a saved login. It covers loading categories and channels,
 * switching categories with buttons and d-pad keys, changing channels by tap, keys and typed
 * numbers, falling back across sources, the archive, video on demand, volume keys, the activation
 * prompt and failed loads. Checks read MainActivity's static fields (categories_array,
 * channels_list, data and the current items). Tests that need a first start set those fields back
 * by hand.
 */
package com.talririo.iptv_4k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.VideoView;

import com.talririo.iptv_4k.items.CategoryItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppHarness {

    /**
     * Live sources are expected as this prefix plus the channel's path.
     */
    static final String LIVE = "http://streams.tv-backend.example/live/";

    /**
     * The login is saved before launch, so the launcher screen goes straight on to MainActivity,
     * and next asserts that it did.
     */
    static MainActivity mainScreen(int userId, String email, String password) throws Exception {
        saveLogin(userId, email, password);
        return next(launch(), MainActivity.class);
    }

    static MainActivity mainScreen() throws Exception {
        return mainScreen(1, "viewer@example.com", "secret1");
    }

    static String playing(Activity main) {
        // The URI last handed to the VideoView, not proof that it plays.
        return shadowOf((VideoView) main.findViewById(R.id.video)).getVideoURIString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static List<String> categories() {
        List<String> titles = new ArrayList<String>();
        for (CategoryItem category : MainActivity.categories_array)
            titles.add(category.title);
        return titles;
    }

    /**
     * Sends both the down and the up event, then idles, as one remote key press.
     */
    static void key(Activity main, int keyCode) {
        main.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        main.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    static void tap(int position) {
        // The same call HideNumberBar makes, so a tap and a typed number take the same path.
        MainActivity.channels_list.performItemClick(null, position, 0);
        idle();
    }

    @Test
    public void loadsThePackageAndVideosAndPlaysTheRestoredChannel() throws Exception {
        MainActivity main = mainScreen();

        // Kids is the category open at start. The lookup with a new CategoryItem(14, "Kids") finds
        // its 4 channels, so the map matches categories by value.
        List<String> all = Arrays.asList("News", "Sports", "Movies", "Kids", "Favorites", "VOD");
        assertEquals(all, categories());
        assertEquals("Kids", text(main, R.id.category));
        assertEquals(4, MainActivity.channels_list.getAdapter().getCount());
        assertEquals(4, MainActivity.data.get(new CategoryItem(14, "Kids")).size());
        assertEquals(LIVE + "401/main.m3u8", playing(main));

        // Reloading the channels gives the same categories, with no duplicates.
        select(main, R.id.action_update_channels);
        assertEquals(all, categories());

        // The third row is tapped, and a fresh main screen then plays it again, so the last
        // channel is kept across launches.
        tap(2);
        main = mainScreen();
        assertEquals(LIVE + "403/main.m3u8", playing(main));
    }

    @Test
    public void browsesCategories() throws Exception {
        MainActivity main = mainScreen();

        // From Kids, next goes to Favorites, which is empty. Two more steps wrap from VOD to News,
        // and previous wraps back to VOD with its 3 items.
        click(main, R.id.next);
        assertEquals("Favorites", text(main, R.id.category));
        assertEquals(0, MainActivity.channels_list.getAdapter().getCount());
        click(main, R.id.next);
        click(main, R.id.next);
        assertEquals("News", text(main, R.id.category));
        click(main, R.id.previous);
        assertEquals("VOD", text(main, R.id.category));
        assertEquals(3, MainActivity.channels_list.getAdapter().getCount());

        // Right and left keys act as next and previous. Right goes from VOD to News, and left
        // twice goes through VOD to Favorites.
        key(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("News", text(main, R.id.category));
        key(main, KeyEvent.KEYCODE_DPAD_LEFT);
        key(main, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("Favorites", text(main, R.id.category));
        click(main, R.id.vod_button);
        assertEquals("VOD", text(main, R.id.category));
        click(main, R.id.fav_button);
        assertEquals("Favorites", text(main, R.id.category));
    }

    @Test
    public void watchesChannelsByTapKeysAndNumber() throws Exception {
        MainActivity main = mainScreen();

        // Kids has 4 rows. Tapping row 3 plays 403 and up goes to 404. Up again wraps to the first
        // row, and down wraps back to the last row.
        tap(2);
        assertEquals(LIVE + "403/main.m3u8", playing(main));
        key(main, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(LIVE + "404/main.m3u8", playing(main));
        key(main, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(LIVE + "401/main.m3u8", playing(main));
        key(main, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(LIVE + "404/main.m3u8", playing(main));

        // The digit shows in the number bar, and center confirms it at once, so "2" plays row 2.
        key(main, KeyEvent.KEYCODE_2);
        assertEquals("2", text(main, R.id.channel_number));
        key(main, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(LIVE + "402/main.m3u8", playing(main));

        key(main, KeyEvent.KEYCODE_3);
        // No confirm key is pressed: after 3 s the delayed hide picks row 3 by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(LIVE + "403/main.m3u8", playing(main));

        // 9 is past the 4 rows, so it is ignored and the channel stays.
        key(main, KeyEvent.KEYCODE_9);
        key(main, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(LIVE + "403/main.m3u8", playing(main));

        click(main, R.id.fav_button); // empty: up and down keep the channel
        key(main, KeyEvent.KEYCODE_DPAD_UP);
        key(main, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(LIVE + "403/main.m3u8", playing(main));
    }

    @Test
    public void failingSourceMovesOnToTheNext() throws Exception {
        MainActivity main = mainScreen();
        VideoView video = (VideoView) main.findViewById(R.id.video);

        // Calls the registered listener directly. Errors move from the main source to backup to
        // low, and at the last source a further error changes nothing.
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        assertEquals(LIVE + "401/backup.m3u8", playing(main));
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        assertEquals(LIVE + "401/low.m3u8", playing(main));
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        assertEquals(LIVE + "401/low.m3u8", playing(main));
    }

    @Test
    public void volumeKeysChangeTheMusicVolume() throws Exception {
        MainActivity main = mainScreen();
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // The volume starts at 5, so one step up reads 6. KEYCODE_Z is expected to step it back
        // down to 5.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        key(main, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        key(main, KeyEvent.KEYCODE_Z);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void archivePlaysTheChannelsArchiveAndBackReturnsToLive() throws Exception {
        MainActivity main = mainScreen();

        // The archive item plays the channel's archive. Back twice returns to the main live source
        // of the same channel.
        select(main, R.id.action_channel_archive);
        assertEquals("http://archive.tv-backend.example/401/yesterday.mp4", playing(main));

        key(main, KeyEvent.KEYCODE_BACK); // hides the action bar
        key(main, KeyEvent.KEYCODE_BACK);
        assertEquals(LIVE + "401/main.m3u8", playing(main));
    }

    @Test
    public void videoOnDemandOpensItsDialogAndPlays() throws Exception {
        MainActivity main = mainScreen();
        // Tapping the first VOD row opens a dialog with the backend's title and description. Its
        // play button starts the VOD file in the same video view.
        click(main, R.id.vod_button);

        tap(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("The Mountain", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("A climb of the north face, filmed over one summer.", ((TextView) dialog.findViewById(R.id.disc)).getText().toString());
        dialog.findViewById(R.id.play).performClick();
        idle();
        assertEquals("http://streams.tv-backend.example/vod/1/movie.mp4", playing(main));
    }

    @Test
    public void accountNotYetActivatedGetsTheActivationDialog() throws Exception {
        // Account 2 is not activated, so the screen asks with the activate_email alert. Yes
        // finishes the screen and opens activation.
        MainActivity main = mainScreen(2, "newcomer@example.com", "secret2");

        assertEquals(main.getString(R.string.activate_email), message());
        pressYes();
        assertTrue(main.isFinishing());
        next(main, ActivateActivity.class);
    }

    @Test
    public void failedLoadShowsTheErrorMessage() throws Exception {
        // The current items are cleared first. Account 99 then gets the load error, and sorting
        // still orders the titles of the categories that are present.
        MainActivity.current_category_item = null; // as at the app's first start
        MainActivity.current_channel_item = null;
        MainActivity main = mainScreen(99, "viewer@example.com", "secret1");

        assertEquals("The channels could not be loaded", message());
        select(main, R.id.action_alphabetical_sorting);
        assertEquals(Arrays.asList("Favorites", "Kids", "Movies", "News", "Sports"), categories());

        // With no category list and no active network, the screen only shows a toast. Sorting then
        // leaves the list null.
        MainActivity.categories_array = null; // with no network at the first start nothing loads
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main = mainScreen();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        select(main, R.id.action_alphabetical_sorting);
        assertEquals(null, MainActivity.categories_array);
    }
}
