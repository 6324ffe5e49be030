/*
 * Tests Audio515272_PlaylistManager, the service that loads the saved list file, expands a list
 * from the app's track arrays and saves it. The manager reports each step as a local broadcast and
 * keeps a status in shared preferences. Tests write the file directly, using SAVED with a chosen
 * timestamp, and start the manager through the screen or through intents. They then settle and
 * compare the rows, the refresh item's spinner, the file's text and the recorded broadcasts. One
 * test makes the file a named pipe so it can cancel a load that is still reading.
 */
package com.velvelix.music.wahyudev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;

import com.velvelix.music.wahyudev.host.AppHost;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String FILE = "Audio515272_playlist.json";
    /**
     * Action and broadcast names are PREFIX plus "action." or "broadcast." plus a name; extras use
     * the shorter EXTRA prefix, which lacks the screen's name.
     */
    private static final String PREFIX = "com.velvelix.music.player.Audio515272.PlaylistManager.";
    private static final String EXTRA = "com.velvelix.music.player.PlaylistManager.extra.";
    /**
     * One hour in milliseconds, the unit of SAVED's timestamp and of MAX_AGE_MILLISECS.
     */
    private static final long HOUR = 3600000L;
    /** A saved list in PlaylistLoader's form: the two bundled tracks under other titles. */
    private static final String SAVED = "{\"id\":\"Audio515272/playlist_954372_714959_515272\",\"items\":["
        + "{\"url\":\"track_one.wav\",\"title\":\"Saved One\",\"type\":\"ASSET\"},"
        + "{\"url\":\"track_two.wav\",\"title\":\"Saved Two\",\"type\":\"ASSET\"}],\"repeatMode\":\"OFF\","
        + "\"shuffleMode\":\"SEQUENTIAL\",\"expandMode\":\"AUTOMATIC\",\"currentTrackIndex\":0,\"shuffleOrder\":[],"
        + "\"playbackPosition\":0,\"timestamp\":%d}";
    /**
     * SAVED's currentTrackIndex 0 puts the mark on row 0.
     */
    private static final List<String> SAVED_ROWS =
        Arrays.asList("row 0: Saved One | Current track", "row 1: Saved Two | ");
    /**
     * The rows built from the app's track arrays.
     */
    private static final List<String> ARRAY_ROWS = Arrays.asList("row 0: Track One | Current track",
        "row 1: Track Two | ", "row 2: Remote Tone | ", "row 3: Station Live | ");

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();

    @Test
    public void refreshReExpandsTheListFromTheArraysUnderASpinnerAndSavesIt() throws Exception {
        writeFile(String.format(SAVED, System.currentTimeMillis()));
        Audio515272 screen = host.launch(null).get();
        // A fresh saved file is loaded instead of the arrays, and the refresh item starts without
        // an action view.
        assertEquals(SAVED_ROWS, rows(screen));
        MenuItem refresh = refreshItem(screen);
        assertNull(refresh.getActionView());

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Before settling, the refresh item shows a ProgressBar; once the expand finishes it is
        // gone, the rows come from the arrays and the file holds them.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.settle();
        assertNull(refresh.getActionView());
        assertEquals(ARRAY_ROWS, rows(screen));
        assertTrue(readFile().contains("\"Station Live\""));
    }

    @Test
    public void leavingSavesTheListAndComingBackReloadsTheSavedFile() throws Exception {
        ActivityController<Audio515272> controller = host.launch(null);
        // The file is deleted, so the one found afterwards can only come from the save on stop.
        app.deleteFile(FILE);
        controller.pause().stop();
        host.settle();
        assertTrue(readFile().contains("\"Station Live\""));

        // 23 hours old is within the limit, so coming back loads the two saved rows.
        writeFile(String.format(SAVED, System.currentTimeMillis() - 23 * HOUR));
        controller.restart().resume();
        host.settle();
        assertEquals(SAVED_ROWS, rows(controller.get()));

        controller.pause().stop();
        host.settle();
        // With the stored STATUS set to EXPANDED, the next resume shows the array rows instead of
        // the saved ones.
        setStatus("EXPANDED");
        controller.restart().resume();
        host.settle();
        assertEquals(ARRAY_ROWS, rows(controller.get()));
    }

    @Test
    public void aSavedFileOlderThanADayIsStaleAndTheListComesFromTheArrays() throws Exception {
        writeFile(String.format(SAVED, System.currentTimeMillis() - 25 * HOUR));
        List<String> seen = record();
        assertEquals(ARRAY_ROWS, rows(host.launch(null).get()));
        // 25 hours is past the limit, so the load reports STALE and the arrays are then expanded
        // and saved.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
    }

    @Test
    public void aGarbledFileStillShowsTheArraysAndAnExpandWithoutASourceListStopsTheSpinner() throws Exception {
        writeFile("{\"id\": garbled");
        List<String> seen = record();
        Audio515272 screen = host.launch(null).get();
        assertEquals(ARRAY_ROWS, rows(screen));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", seen.get(0));

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The list the refresh handed over is gone before the manager takes it.
        Audio515272_PlaylistManager.setCurrentPlaylist(null);
        // The expand then finds no source list: the spinner is removed and ERROR_EXPANDING is the
        // last broadcast.
        host.settle();
        assertNull(refreshItem(screen).getActionView());
        assertEquals("ERROR ERROR_EXPANDING", seen.get(seen.size() - 1));
    }

    @Test
    public void cancelStopsALoadInProgressAndReportsCancelledLoading() throws Exception {
        // The saved file is a pipe: the manager's load waits in its read until the test writes.
        assertEquals(0, new ProcessBuilder("mkfifo", app.getFileStreamPath(FILE).getPath()).start().waitFor());
        // Opening a pipe for writing blocks until a reader opens it, so this thread sends the
        // cancel only after the manager's load has begun reading.
        FutureTask<FileOutputStream> writer = new FutureTask<FileOutputStream>(new Callable<FileOutputStream>() {
            @Override
            public FileOutputStream call() throws IOException {
                FileOutputStream out = new FileOutputStream(app.getFileStreamPath(FILE)); // once the manager reads
                app.startService(new Intent(PREFIX + "action.CANCEL", null, app, Audio515272_PlaylistManager.class));
                return out;
            }
        });
        Thread canceller = new Thread(writer);
        // A daemon, so a load that never opens the pipe cannot keep the JVM alive.
        canceller.setDaemon(true);
        canceller.start();
        List<String> seen = record();
        ActivityController<Audio515272> controller;
        try {
            controller = host.launch(null);
            // While the load waits on the pipe, the manager is loading but neither expanding nor
            // saving.
            assertEquals("true false false", Audio515272_PlaylistManager.isLoadingOrExpanding(app) + " "
                + Audio515272_PlaylistManager.isExpanding(app) + " "
                + Audio515272_PlaylistManager.isSavingOrExpanding(app));
        } finally {
            // The pipe is always written and closed, even if the checks fail, so the manager's
            // read returns; get throws if the writer has not opened it within 10 seconds.
            FileOutputStream out = writer.get(10, TimeUnit.SECONDS);
            out.write(String.format(SAVED, System.currentTimeMillis()).getBytes("UTF-8"));
            out.close();
        }
        // The host does not wait for the worker of a stopped manager.
        for (long end = System.currentTimeMillis() + 5000; seen.isEmpty() && System.currentTimeMillis() < end;) {
            Thread.sleep(10);
            host.settle();
        }
        // The loop polls for up to five seconds, settling every 10 ms, until the first broadcast
        // arrives: the cancelled load reports CANCELLED_LOADING alone and shows no rows.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), seen);
        assertEquals(Collections.emptyList(), rows(controller.get()));
        // Leaving with no list, there is none to save.
        controller.pause().stop();
        host.settle();
        // The stop's save fails, and ERROR_SAVING is the second broadcast.
        assertEquals("ERROR ERROR_SAVING", seen.get(1));
    }

    @Test
    public void theUsersModesAndTheServicesCurrentTrackStayOverAnExpandedOrALoadedList() throws Exception {
        ActivityController<Audio515272> controller = host.launch(null);
        Audio515272 screen = controller.get();
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // Reads the screen so the rows are laid out before row 1 is clicked to play Track Two.
        AppHost.screenText(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
        host.settle();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.settle();
        Playlist list = host.service(AudioService.class).getPlaylist();
        // After refresh, the service holds the four expanded tracks with the user's shuffle and
        // repeat modes.
        assertEquals("4 SHUFFLE ALL_TRACKS", list.size() + " " + list.shuffleMode + " " + list.repeatMode);
        // The playing row 1 keeps the current mark over the new list.
        assertEquals("row 1: Track Two | Current track · Playing", rows(screen).get(1));

        controller.pause().stop();
        host.settle();
        // SAVED has currentTrackIndex 0, yet the loaded list shows row 1 current and playing: the
        // service's track and the modes carry over.
        writeFile(String.format(SAVED, System.currentTimeMillis()));
        controller.restart().resume();
        host.settle();
        list = host.service(AudioService.class).getPlaylist();
        assertEquals("2 SHUFFLE ALL_TRACKS", list.size() + " " + list.shuffleMode + " " + list.repeatMode);
        assertEquals("row 1: Saved Two | Current track · Playing", rows(screen).get(1));
    }

    // The playlist file and the manager's load and expand rules

    @Test
    public void theSavedFileKeepsTheList() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        builder.folder = "music";
        builder.addTracks(new String[] {"a.wav", "http://b/c"}, new String[] {"A", "C"}, new String[] {"a", "c"},
            new String[] {"ASSET", "LIVE_STREAM"});
        builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.shuffleOrder = Arrays.asList(1, 0);
        builder.currentTrackIndex = 1;
        Playlist list = builder.build();
        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(list);
        DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, Context.MODE_PRIVATE));
        // The loader's save and a new loader's load must round-trip every field and the timestamp,
        // with current index 1 rebuilt by the Playlist constructor.
        writer.save(out);
        out.close();
        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        reader.load(app, FILE);
        Playlist back = new Playlist(reader, app);
        assertEquals(writer.timestamp, reader.timestamp);
        assertEquals(Arrays.asList(list.id, list.name, list.folder, list.items, list.repeatMode, list.shuffleMode, 1,
            list.shuffleOrder), Arrays.asList(back.id, back.name, back.folder, back.items, back.repeatMode,
            back.shuffleMode, back.getCurrentIndex(), back.shuffleOrder));
    }

    @Test
    public void aLoadUsesOnlyAFileUpToTheMaximumAgeAndSaysWhyNot() throws Exception {
        List<String> seen = record();
        long now = System.currentTimeMillis();
        // The saved file (null: none; a text: garbled; else its timestamp) and the maximum age.
        Object[][] cases = {{null, 24 * HOUR}, {now - 23 * HOUR, 24 * HOUR}, {now - 25 * HOUR, 24 * HOUR},
            {now + HOUR, 24 * HOUR}, {now - 25 * HOUR, 0L}, {"garbled", 24 * HOUR}};
        for (Object[] c : cases) {
            if (c[0] == null) {
                app.deleteFile(FILE);
            } else {
                // A Long case fills SAVED's timestamp; a String case is written as it stands.
                writeFile(c[0] instanceof Long ? String.format(SAVED, c[0]) : (String) c[0]);
            }
            app.startService(Audio515272_PlaylistManager.createLoadIntent(app, FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", (Long) c[1]));
            host.settle();
        }
        app.startService(Audio515272_PlaylistManager.createLoadIntent(app, ""));
        host.settle();
        // In case order: no file gives NOT_FOUND; 23 h under a 24 h limit loads; 25 h and one hour
        // ahead are both STALE; a maximum age of 0 loads even at 25 h; garbled text is
        // ERROR_LOADING; the final empty file name gives ERROR instead of NOT_LOADED.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED STALE",
            "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED ERROR_LOADING", "ERROR ERROR_LOADING"),
            seen);
    }

    @Test
    public void anExpandKeepsTheSourcesTrackModesAndPositionAndSavesWhenAsked() throws Exception {
        Playlist.PlaylistBuilder source = new Playlist.PlaylistBuilder("list-1", "My list");
        // Three empty items with index 2 current; the expand keeps id, name, modes and position
        // and fills in the four array tracks, so index 2 becomes Remote Tone.
        source.items = Collections.nCopies(3, AudioItem.empty());
        source.currentTrackIndex = 2;
        source.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        source.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        source.playbackPosition = 1500;
        Audio515272_PlaylistManager.setCurrentPlaylist(source.build());
        // The extras name the four track arrays and the file, and SAVE_AFTER_EXPANDING makes the
        // manager write the file afterwards.
        app.startService(new Intent(PREFIX + "action.EXPAND", null, app, Audio515272_PlaylistManager.class)
            .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio515272_track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio515272_track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio515272_track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio515272_track_types)
            .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        host.settle();
        Playlist list = Audio515272_PlaylistManager.getCurrentPlaylist();
        assertEquals("list-1 My list 4 Remote Tone ONE_TRACK SHUFFLE 1500", list.id + " " + list.name + " "
            + list.size() + " " + list.getCurrentItem().title + " " + list.repeatMode + " " + list.shuffleMode + " "
            + list.playbackPosition);
        assertTrue(readFile().contains("\"Station Live\""));

        // A cancel that comes while an expand is handled, before its expander is made, is
        // reported alone.
        List<String> seen = record();
        Audio515272_PlaylistManager manager = Robolectric.buildService(Audio515272_PlaylistManager.class,
            new Intent(PREFIX + "action.CANCEL")).create().startCommand(0, 1).get();
        manager.onHandleIntent(new Intent(PREFIX + "action.EXPAND"));
        host.settle();
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), seen);
    }

    /** Puts a status where the manager keeps it. */
    private void setStatus(String status) {
        app.getSharedPreferences("com.velvelix.music.exampleapp.Audio515272.PlaylistManager", Context.MODE_PRIVATE)
            .edit().putString("STATUS", status).commit();
    }

    /** The manager's broadcasts from now on, as "NAME STATUS". */
    private List<String> record() {
        final List<String> seen = new ArrayList<String>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
            filter.addAction(PREFIX + "broadcast.PLAYLIST_" + name);
        }
        filter.addAction(PREFIX + "broadcast.ERROR");
        // Every category an intent carries must be in the filter, so adding the default category
        // lets broadcasts sent with it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Strips PREFIX and "broadcast." (10 characters), so
                // "...broadcast.PLAYLIST_NOT_LOADED" with STATUS STALE becomes
                // "PLAYLIST_NOT_LOADED STALE".
                seen.add(intent.getAction().substring(PREFIX.length() + 10) + (status == null ? "" : " " + status));
            }
        }, filter);
        return seen;
    }

    private void writeFile(String text) throws IOException {
        // Replaces any earlier content of FILE in the app's private files directory.
        FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    private String readFile() throws IOException {
        // Reads the whole file as UTF-8 text.
        return new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), "UTF-8");
    }

    private static MenuItem refreshItem(Audio515272 screen) {
        // The toolbar menu's refresh item, whose action view holds the spinner.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private static List<String> rows(Audio515272 screen) {
        List<String> lines = AppHost.screenText(screen);
        // Skips the title, now playing, time and play/pause lines; the result is a view on the
        // screen text list.
        return lines.subList(4, lines.size());
    }
}
