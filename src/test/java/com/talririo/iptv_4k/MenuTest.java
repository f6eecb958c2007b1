/*
 * Robolectric tests of the menus on the main and activate screens: favorites, sorting, profile,
 * support, log-out, exit, the pro-version link and crash reporting to the stub backend. The screen
 * helpers come from MainScreenTest and AppHarness. MainActivity keeps its categories and its
 * current category and channel in static fields, so the value seen after mainScreen() is called
 * again shows what was rebuilt from the saved preferences. Those preferences persist across such
 * calls within one test.
 */
package com.talririo.iptv_4k;

import static com.talririo.iptv_4k.MainScreenTest.categories;
import static com.talririo.iptv_4k.MainScreenTest.key;
import static com.talririo.iptv_4k.MainScreenTest.mainScreen;
import static com.talririo.iptv_4k.MainScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.talririo.iptv_4k.items.ChannelItem;
import com.talririo.iptv_4k.utilities.Globals;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.acra.ACRA;
import org.acra.CrashReportDialog;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends AppHarness {

    /**
     * Reads the titles of the selected category in stored order from MainActivity's static data,
     * so the list reflects both the sort order and any reload.
     */
    static List<String> channels() {
        List<String> titles = new ArrayList<String>();
        for (ChannelItem channel : MainActivity.data.get(MainActivity.current_category_item))
            titles.add(channel.title);
        return titles;
    }

    @Test
    public void favoritesAreAddedShownKeptAndRemoved() throws Exception {
        MainActivity main = mainScreen();
        // A fresh install has no favorites list at all, which gives null, not an empty list.
        assertNull(Globals.getFavorites(main));
        assertEquals("Add to favorites", menu(main).findItem(R.id.action_add_remove_favorite).getTitle());

        // The item toggles the current channel; its title flips to the opposite action, which
        // shows the change was recorded.
        select(main, R.id.action_add_remove_favorite);
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
        assertEquals("Remove from favorites", menu(main).findItem(R.id.action_add_remove_favorite).getTitle());
        // The favorites button switches to the favorites category, which now holds only the added
        // channel.
        click(main, R.id.fav_button);
        assertEquals(Arrays.asList("Cartoons"), channels());

        // A new main screen rebuilds its data from saved preferences, so the single entry proves
        // the favorite persisted.
        main = mainScreen();
        assertEquals(1, MainActivity.data.get(MainActivity.fav_category).size());
        // The play/pause key toggles the current channel's favorite off, emptying both the stored
        // list and the in-memory category.
        key(main, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals("Removed from favorites", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Globals.getFavorites(main).size());
        assertEquals(0, MainActivity.data.get(MainActivity.fav_category).size());
    }

    @Test
    public void sortsAlphabeticallyRemembersItAndSortsBackById() throws Exception {
        MainActivity main = mainScreen();

        // Sorting applies to both levels: category names and the channels of the selected category
        // are ordered by title.
        select(main, R.id.action_alphabetical_sorting);
        assertEquals(Arrays.asList("Favorites", "Kids", "Movies", "News", "Sports", "VOD"), categories());
        assertEquals(Arrays.asList("Animal Planet Kids", "Bedtime Stories", "Cartoons", "Science for Kids"), channels());

        // The checked state comes back from the preference, and the selection stays on Kids and
        // Cartoons although positions moved.
        main = mainScreen();
        assertTrue(menu(main).findItem(R.id.action_alphabetical_sorting).isChecked());
        assertEquals(Arrays.asList("Favorites", "Kids", "Movies", "News", "Sports", "VOD"), categories());
        assertEquals("Kids", text(main, R.id.category));
        assertEquals("Cartoons", MainActivity.current_channel_item.title);

        // Selecting again turns sorting off and restores id order.
        select(main, R.id.action_alphabetical_sorting);
        assertEquals(Arrays.asList("News", "Sports", "Movies", "Kids", "Favorites", "VOD"), categories());
        assertEquals(Arrays.asList("Cartoons", "Animal Planet Kids", "Science for Kids", "Bedtime Stories"), channels());
        // The default of true means this only passes if false was actually written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("alphabetical_sorting", true));
    }

    @Test
    public void myProfileShowsTheLoginAndVersion() throws Exception {
        MainActivity main = mainScreen();
        select(main, R.id.action_my_profile);
        Activity profile = next(main, MyProfileActivity.class);

        // The profile shows the stored login of the signed-in account and the app version.
        assertEquals("viewer@example.com", text(profile, R.id.email));
        assertEquals("secret1", text(profile, R.id.password));
        assertEquals("1.0", text(profile, R.id.version));
        // The Up (home) item closes the profile screen.
        profile.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(profile.isFinishing());
    }

    @Test
    public void supportOpensFromTheMainAndActivateMenus() throws Exception {
        MainActivity main = mainScreen();
        select(main, R.id.action_support);
        next(main, SupportActivity.class);

        // The activate screen has its own menu, with the same support item.
        Activity activate = start(new Intent(context(), ActivateActivity.class));
        select(activate, R.id.action_support);
        assertEquals("Support", next(activate, SupportActivity.class).getTitle().toString());
    }

    @Test
    public void logOutForgetsTheLogin() throws Exception {
        // Each screen gets its own stored login first, so the second pass also starts logged in.
        for (Activity activity : new Activity[] {mainScreen(), start(new Intent(context(), ActivateActivity.class))}) {
            saveLogin(1, "viewer@example.com", "secret1");
            select(activity, R.id.action_logout);

            // A result of -1 means the user_id key is gone.
            assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("user_id", -1));
            assertTrue(activity.isFinishing());
            next(activity, LoginActivity.class);
        }
    }

    @Test
    public void exitAsksAndThenCloses() throws Exception {
        MainActivity main = mainScreen();
        key(main, KeyEvent.KEYCODE_BACK); // hides the action bar
        key(main, KeyEvent.KEYCODE_BACK);
        // The second Back asks for confirmation and leaves the screen open until Yes is pressed.
        assertEquals("Do you want to close the application?", message());
        assertFalse(main.isFinishing());
        pressYes();
        assertTrue(main.isFinishing());

        // The Exit item uses the same confirmation on both screens.
        for (Activity activity : new Activity[] {mainScreen(), start(new Intent(context(), ActivateActivity.class))}) {
            select(activity, R.id.action_exit);
            pressYes();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void proVersionOpensItsStorePage() throws Exception {
        MainActivity main = mainScreen();
        select(main, R.id.action_get_pro_version);

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The pro version opens its own package's store page through the market: scheme.
        assertEquals("market://details?id=com.talririo.iptv_free_pro", intent.getDataString());
    }

    @Test
    public void aCrashIsReportedFromTheDialogToTheServer() throws Exception {
        // ACRA starts once a JVM and still holds an earlier test's application: start it with this one.
        Field started = ACRA.class.getDeclaredField("mApplication");
        // Clearing the static field lets the application's onCreate initialise ACRA again.
        started.setAccessible(true);
        started.set(null, null);
        RuntimeEnvironment.getApplication().onCreate();
        Activity login = launch();
        // Emptying the list first makes a count of exactly one mean this crash alone.
        backend.reports.clear();
        ACRA.getErrorReporter().handleException(new IllegalStateException("test crash"));
        Intent intent = null;
        // Polls for up to 100 × 100 ms, about 10 seconds, before giving up.
        for (int i = 0; i < 100 && intent == null; i++) { // ACRA opens its dialog from a thread of its own
            Thread.sleep(100);
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(CrashReportDialog.class.getName(), intent.getComponent().getClassName());
        start(intent);
        assertEquals("Technical error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Yes in the crash dialog sends the report.
        pressYes();

        // Waits up to another 10 seconds for the post to arrive.
        for (int i = 0; i < 100 && backend.reports.isEmpty(); i++) // and sends the report from another
            Thread.sleep(100);
        assertEquals(1, backend.reports.size());
        // The report arrives form-encoded, so it is decoded before the stack trace is searched.
        assertTrue(URLDecoder.decode(backend.reports.get(0), "UTF-8")
                .contains("STACK_TRACE=java.lang.IllegalStateException: test crash"));
        // Handling the crash does not close the screen that was open.
        assertFalse(login.isFinishing());
    }
}
