/*
 * Plays what the fragment arguments name: the archive URL when "archive" is true, otherwise the
 * channel's sources starting at the first. The channel arrives as Gson JSON under "channel". On a
 * playback error the listener moves source_index on to the next source until it reaches the last
 * one. Archive playback never moves on. Text put into channelNumber is read as a 1-based row of
 * MainActivity's shared channels_list. That happens when HideNumberBar runs, either directly or 3
 * seconds after the last ShowHideNumberBar, and the row is then clicked as a tap would.
 */
package com.talririo.iptv_4k.fragments;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.talririo.iptv_4k.MainActivity;
import com.talririo.iptv_4k.R;
import com.talririo.iptv_4k.items.ChannelItem;
import com.talririo.iptv_4k.utilities.Utilities;

// Plays the channel (from its sources, one after another while they fail), its archive or a video on demand.
public class ChannelFragment extends Fragment {

    public TextView channelNumber;
    /**
     * When true, playback errors do not move on to other sources.
     */
    public boolean is_archive = false;

    private VideoView video;
    private ChannelItem channel;
    /**
     * Index into channel.channel_sources of the source last started. It only grows and never
     * wraps.
     */
    private int source_index = 0;

    /**
     * A single instance, so removeCallbacks can cancel the hide that is still pending.
     */
    private final Runnable hideNumberBar = new Runnable() {
        @Override
        public void run() {
            HideNumberBar();
        }
    };

    public ChannelFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_channel, container, false);

        video = (VideoView) rootView.findViewById(R.id.video);
        channelNumber = (TextView) rootView.findViewById(R.id.channel_number);
        Utilities.setTypeFace(getActivity(), channelNumber, "fonts/bold-font.ttf");

        // A fragment created without these arguments fails here or on the first use of channel.
        channel = new Gson().fromJson(getArguments().getString("channel"), ChannelItem.class);
        is_archive = getArguments().getBoolean("archive", false);

        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Example with three sources: errors move the index 0 to 1 to 2, and a further
                // error stays on 2. Returning true marks the error as handled, so VideoView shows
                // no error dialog of its own.
                if (!is_archive && source_index < channel.channel_sources.size() - 1) {
                    source_index++;
                    play(channel.channel_sources.get(source_index));
                }
                return true;
            }
        });

        // With no archive flag and no sources, nothing is played.
        if (is_archive)
            play(channel.channel_archive_url);
        else if (channel.channel_sources.size() != 0)
            play(channel.channel_sources.get(source_index));

        return rootView;
    }

    private void play(String url) {
        video.setVideoURI(Uri.parse(url));
        video.start();
    }

    // Shows the number bar and hides it again after a short wait.
    public void ShowHideNumberBar() {
        channelNumber.setVisibility(View.VISIBLE);
        // Each call restarts the 3000 ms wait, so the bar hides 3 s after the last call.
        channelNumber.removeCallbacks(hideNumberBar);
        channelNumber.postDelayed(hideNumberBar, 3000);
    }

    // Hides the number bar and goes to the typed channel number of the current category, as a tap in the list does.
    public void HideNumberBar() {
        channelNumber.removeCallbacks(hideNumberBar);
        channelNumber.setVisibility(View.GONE);

        try {
            // For example, "3" becomes position 2, the third row. Empty or non-numeric text throws
            // and is ignored. A number past the list, such as 9 in a 4-row list, is also ignored.
            int position = Integer.parseInt(channelNumber.getText().toString()) - 1;
            if (position >= 0 && position < MainActivity.channels_list_adapter.getCount())
                MainActivity.channels_list.performItemClick(null, position, 0);
        } catch (NumberFormatException e) {
        }

        // Cleared in every case, so the next typed number starts fresh.
        channelNumber.setText("");
    }

    public void volumeUp() {
        adjustVolume(AudioManager.ADJUST_RAISE);
    }

    public void volumeDown() {
        adjustVolume(AudioManager.ADJUST_LOWER);
    }

    private void adjustVolume(int direction) {
        AudioManager audio = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // Moves the music stream one step per call, and FLAG_SHOW_UI shows the system volume
        // panel.
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_SHOW_UI);
    }
}
