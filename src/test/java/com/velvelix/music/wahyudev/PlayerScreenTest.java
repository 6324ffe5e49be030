/*
 * Checks the player screen's first and second launch. The first launch expands the bundled track
 * arrays into four rows and writes Audio515272_playlist.json. After that screen is destroyed, a
 * second launch loads the file, sends exactly one PLAYLIST_LOADED broadcast and shows the same
 * text line for line.
 */
package com.velvelix.music.wahyudev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.velvelix.music.wahyudev.host.AppHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    @Test
    public void firstStartExpandsAndSavesTheListAndTheNextStartLoadsIt() {
        AppHost host = new AppHost();
        ActivityController<Audio515272> first = host.launch(null);
        List<String> screen = AppHost.screenText(first.get());
        assertEquals(Arrays.asList("title: Audio", "now playing: No track selected", "time: 0:00 / 0:00",
            "play: visible, pause: gone", "row 0: Track One | Current track", "row 1: Track Two | ",
            "row 2: Remote Tone | ", "row 3: Station Live | "), screen);
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("Audio515272_playlist.json").exists());

        first.pause().stop().destroy();
        host.settle();
        final List<String> results = new ArrayList<String>();
        // Registered only after the first screen is gone, so it sees the second launch alone.
        IntentFilter loaded = new IntentFilter("com.velvelix.music.player.Audio515272.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Keeps the part after the last dot, here PLAYLIST_LOADED.
                    results.add(intent.getAction().replaceAll(".*\\.", ""));
                }
            }, loaded);
        ActivityController<Audio515272> second = host.launch(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), results);
        assertEquals(screen, AppHost.screenText(second.get()));
    }
}
