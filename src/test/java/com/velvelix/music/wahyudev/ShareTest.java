/*
 * Robolectric tests for Audio515272's share intents, its go-to-current-track action and the title
 * and refresh state it keeps across recreation. Each test starts the station before it runs and
 * stops it after. Some tests first write a playlist file that the launched activity then shows.
 * Shared text is read from the intent queued by each share, so every share must be read exactly
 * once.
 */
package com.velvelix.music.wahyudev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.velvelix.music.wahyudev.host.AppHost;
import com.velvelix.music.wahyudev.host.StationStandIn;

import java.io.DataOutputStream;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Final, and created with the test instance, so each test gets its own station, started in
     * setUp and stopped in tearDown.
     */
    private final StationStandIn station = new StationStandIn();
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        station.start();
        host = new AppHost();
    }

    @After
    public void tearDown() {
        station.stop();
    }

    private static String sharedText(Audio515272 activity) {
        // Takes the next queued started intent, so each call consumes the intent from exactly one
        // share.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareFromTheTrackMenuDescribesTheTrack() {
        Audio515272 activity = host.launch(null).get();
        AppHost.clickTrackMenu(activity, 2, R.string.audio_context_menu_share);
        // For a remote track the shared text adds the track URL after its title.
        assertEquals("Listening to Remote Tone http://localhost:8765/tracks/remote_tone.wav", sharedText(activity));
    }

    @Test
    public void shareFromTheOptionsMenuTellsWhatPlaysElseTheCurrentTrackElseTheApp() {
        // Built without host.launch, so the share happens before any track exists and falls back
        // to the app name.
        Audio515272 loading = Robolectric.buildActivity(Audio515272.class).setup().get();
        shadowOf(loading).clickMenuItem(R.id.share);
        assertEquals("Listening to Velvelix Music", sharedText(loading));
        // Lets the loading activity's background work finish so it cannot interfere with the
        // launch below.
        host.settle();

        Audio515272 activity = host.launch(null).get();
        shadowOf(activity).clickMenuItem(R.id.share);
        // With nothing playing, the share names the current track, row 0.
        assertEquals("Listening to Track One", sharedText(activity));

        // Playing row 2 makes it the track that plays, so the share then names it and its URL.
        activity.onTrackClick(2);
        host.settle();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Remote Tone http://localhost:8765/tracks/remote_tone.wav", sharedText(activity));
    }

    private static void saveList(Playlist.PlaylistBuilder builder) throws Exception {
        // Mode 0 is private; the activity launched afterwards loads its items from this file.
        DataOutputStream out = new DataOutputStream(RuntimeEnvironment.getApplication()
            .openFileOutput("Audio515272_playlist.json", 0));
        new Playlist.PlaylistLoader(builder.build()).save(out);
        out.close();
    }

    @Test
    public void goToCurrentTrackBringsItsRowIntoViewElseToastsThatThereIsNone() throws Exception {
        // Forty bundled rows with current index 30, far enough down that row 30 is not laid out at
        // launch, as asserted below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio515272/playlist_954372_714959_515272", null);
        for (int i = 0; i < 40; i++) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.url = "track_" + i + ".wav";
            item.type = AudioItem.AudioItemType.ASSET;
            builder.items.add(item.build());
        }
        builder.currentTrackIndex = 30;
        saveList(builder);

        Audio515272 loading = Robolectric.buildActivity(Audio515272.class).setup().get();
        // The activity is still loading and has no current track, so it toasts instead of
        // scrolling.
        shadowOf(loading).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        host.settle();
        // Reset so the zero-toast assertion at the end counts only toasts from the loaded
        // activity.
        ShadowToast.reset();

        Audio515272 activity = host.launch(null).get();
        LinearLayoutManager rows = (LinearLayoutManager) ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager();
        assertEquals(0, rows.findFirstVisibleItemPosition());
        assertNull(rows.findViewByPosition(30));
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // The scroll is posted, so the main looper must run before row 30 is laid out.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(rows.findViewByPosition(30));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    private static MenuItem refreshItem(Audio515272 activity) {
        // The refresh item has an action view only while a refresh is running, so its presence is
        // the state under test.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void titleLineAndRefreshStateSurviveRecreation() {
        ActivityController<Audio515272> controller = host.launch(null);
        controller.get().onTrackClick(0);
        host.settle();
        controller.recreate();
        host.settle();
        assertEquals("now playing: Track One", AppHost.screenText(controller.get()).get(1));

        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        assertNotNull(refreshItem(controller.get()).getActionView());
        // Rotated while the manager's worker expands: its persisted status says so.
        RuntimeEnvironment.getApplication().getSharedPreferences(
            "com.velvelix.music.exampleapp.Audio515272.PlaylistManager", 0).edit().putString("STATUS", "EXPANDING").commit();
        controller.recreate();
        assertNotNull(refreshItem(controller.get()).getActionView());
        host.settle();
        // After settle the activity reads the finished state and drops the action view.
        assertNull(refreshItem(controller.get()).getActionView());
    }

    @Test
    public void sharedTextNamesAlbumArtistAndYearWherePresent() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio515272/playlist_954372_714959_515272", null);
        // Replaces the items so that only these five rows exist.
        builder.items = new ArrayList<AudioItem>();
        String[][] tags = {{"Full", "Album", "Artist", "1999"}, {"NoAlbum", null, "Artist", "2001"},
            {"YearOnly", null, null, "2002"}, {"AlbumYear", "Album", null, "2003"}, {null, null, null, null}};
        for (String[] tag : tags) {
            AudioItem.Builder item = new AudioItem.Builder();
            // A row without a title is a remote URL, so its share falls back to the URL alone.
            item.url = tag[0] == null ? "http://localhost:8765/tracks/x.wav" : tag[0] + ".wav";
            item.type = tag[0] == null ? AudioItem.AudioItemType.REMOTE_FILE : AudioItem.AudioItemType.ASSET;
            item.title = tag[0];
            item.album = tag[1];
            item.artist = tag[2];
            item.year = tag[3];
            builder.items.add(item.build());
        }
        saveList(builder);

        Audio515272 activity = host.launch(null).get();
        // Present tags join inside parentheses with ", " in the order album, artist, year; with
        // none present the parentheses are left out.
        String[] expected = {"Listening to Full (Album, Artist, 1999)", "Listening to NoAlbum (Artist, 2001)",
            "Listening to YearOnly (2002)", "Listening to AlbumYear (Album, 2003)",
            "Listening to http://localhost:8765/tracks/x.wav"};
        for (int i = 0; i < expected.length; i++) {
            // Each share consumes one queued intent, so one sharedText per click stays in step.
            AppHost.clickTrackMenu(activity, i, R.string.audio_context_menu_share);
            assertEquals(expected[i], sharedText(activity));
        }
    }
}
