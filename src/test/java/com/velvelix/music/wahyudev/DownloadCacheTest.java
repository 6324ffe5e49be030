package com.velvelix.music.wahyudev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.velvelix.music.wahyudev.host.AppHost;
import com.velvelix.music.wahyudev.host.StationStandIn;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {

    /**
     * REMOTE is the track of row 2 and LIVE that of row 3; the status lookups below address them
     * by those rows.
     */
    private static final String REMOTE = "http://localhost:8765/tracks/remote_tone.wav";
    private static final String LIVE = "http://localhost:8765/stream";
    /**
     * Prefix of the downloader's action and broadcast names; callers append
     * "broadcast.DOWNLOADING", "action.CANCEL" and so on, so the trailing dot belongs to it.
     */
    private static final String DOWNLOADER = "com.velvelix.music.app.FileDownloader.";

    private final Context app = RuntimeEnvironment.getApplication();
    private StationStandIn station = new StationStandIn();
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

    @Test
    public void downloadFromTheMenuStoresTheServedFileAndSavesTheMap() throws Exception {
        // A position kept after the download's save is written, before its answer arrives.
        IntentFilter saverSaved = new IntentFilter("com.velvelix.music.app.AudioCacheSaver.broadcast.SAVED");
        saverSaved.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the launch so it catches the first SAVED broadcast; it removes itself
        // at once, so any later SAVED broadcast does not store the position again.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LocalBroadcastManager.getInstance(app).unregisterReceiver(this);
                SystemClock.sleep(2);
                // The 5000 ms stored here is what the map written at destroy must still carry, as
                // checked below.
                host.service(AudioCacheService.class).savePosition(REMOTE, 5000);
            }
        }, saverSaved);
        ActivityController<Audio515272> first = host.launch(null);
        assertTrue(AppHost.clickTrackMenu(first.get(), 2, R.string.audio_context_menu_download));
        host.settle();
        // The downloaded file must sit in the cache map's directory and match the stub file byte
        // for byte.
        File file = new File(host.service(AudioCacheService.class).getLocalPath(REMOTE));
        assertEquals(AudioCacheMap.getDirectory(), file.getParent());
        assertArrayEquals(Files.readAllBytes(new File("stubs/station/remote_tone.wav").toPath()),
            Files.readAllBytes(file.toPath()));
        assertEquals("Downloaded", status(first.get(), 2));

        // Destroying the screen and settling writes the map to audio_cache.dat, which is then read
        // back directly.
        first.pause().stop().destroy();
        host.settle();
        AudioCacheMap saved = AudioCacheMap.readFile(app, "audio_cache.dat");
        assertTrue(saved.isCached(REMOTE));
        assertEquals(file.getPath(), saved.getLocalPath(REMOTE));
        assertEquals(5000, saved.getItem(REMOTE).position);
        // A fresh launch still shows Downloaded for the remote row.
        ActivityController<Audio515272> second = host.launch(null);
        assertEquals("Downloaded", status(second.get(), 2));
    }

    @Test
    public void playThenCacheDownloadsTheTrackThenPlaysTheCachedFile() {
        ActivityController<Audio515272> c = host.launch(null);
        assertTrue(AppHost.clickTrackMenu(c.get(), 2, R.string.audio_context_menu_play_then_cache));
        host.settle();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The file must be both recorded in the cache and present on disk.
        assertTrue(cache.isFileCached(REMOTE) && new File(cache.getLocalPath(REMOTE)).exists());
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        // Not streaming means the player is on the cached file, not on the remote url.
        assertFalse(player.isStreaming());
        assertEquals("now playing: Remote Tone", AppHost.screenText(c.get()).get(1));
    }

    @Test
    public void cancelDownloadStopsAQueuedDownload() {
        ActivityController<Audio515272> c = host.launch(null);
        AppHost.clickTrackMenu(c.get(), 2, R.string.audio_context_menu_download);
        // The cancel is picked before the downloader has run the request.
        assertTrue(AppHost.clickTrackMenu(c.get(), 2, R.string.audio_context_menu_cancel_download));
        host.settle();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Cancelling a queued request leaves the item CANCELLED with nothing written, so the cache
        // directory stays empty.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(REMOTE).state);
        assertFalse(cache.isFileCached(REMOTE));
        assertEquals(0, new File(AudioCacheMap.getDirectory()).list().length);
        assertEquals("Download cancelled", status(c.get(), 2));
    }

    @Test
    public void deleteDownloadRemovesTheFile() {
        ActivityController<Audio515272> c = host.launch(null);
        AppHost.clickTrackMenu(c.get(), 2, R.string.audio_context_menu_download);
        host.settle();
        File file = new File(host.service(AudioCacheService.class).getLocalPath(REMOTE));
        assertTrue(file.exists());
        assertTrue(AppHost.clickTrackMenu(c.get(), 2, R.string.audio_context_menu_delete));
        host.settle();
        assertFalse(file.exists());
        assertFalse(host.service(AudioCacheService.class).isFileCached(REMOTE));
        // After a delete the row shows no status text at all.
        assertEquals("", status(c.get(), 2));
    }

    @Test
    public void restartPlaysTheTrackAgainFromTheStart() {
        ActivityController<Audio515272> c = host.launch(null);
        AppHost.clickTrackMenu(c.get(), 2, R.string.audio_context_menu_play);
        host.settle();
        // Plays about one second of the two-second track before stopping.
        host.advance(1000);
        AppHost.clickTrackMenu(c.get(), 2, R.string.audio_context_menu_stop);
        host.settle();
        // Stopping kept the position, so a plain play would go on from 0:01.
        assertTrue(host.service(AudioCacheService.class).getItem(REMOTE).position >= 1000);

        // Restart followed by play begins near 0 instead of at the kept position: under 500 ms and
        // shown as 0:00.
        assertTrue(AppHost.clickTrackMenu(c.get(), 2, R.string.audio_context_menu_restart));
        AppHost.clickTrackMenu(c.get(), 2, R.string.audio_context_menu_play);
        host.settle();
        assertTrue(host.service(AudioService.class).isPlaying());
        assertTrue(host.service(AudioService.class).getPosition() < 500);
        assertEquals("time: 0:00 / 0:02", AppHost.screenText(c.get()).get(2));
    }

    @Test
    public void aTrackTheServerDoesNotHaveEndsInError() throws Exception {
        // A station serving an empty folder answers 404 for the remote track.
        station.stop();
        System.setProperty("station.dir", Files.createTempDirectory("empty-station").toString());
        station = new StationStandIn();
        System.clearProperty("station.dir");
        station.start();

        ActivityController<Audio515272> c = host.launch(null);
        AppHost.clickTrackMenu(c.get(), 2, R.string.audio_context_menu_download);
        host.settle();
        // A 404 ends the item in ERROR, writes nothing into the cache directory and shows Download
        // failed.
        assertEquals(CacheItem.CacheState.ERROR, host.service(AudioCacheService.class).getItem(REMOTE).state);
        assertEquals(0, new File(AudioCacheMap.getDirectory()).list().length);
        assertEquals("Download failed", status(c.get(), 2));
    }

    @Test
    public void aLeftoverScreenCacheIsMergedIntoTheSharedOneAndDeleted() throws Exception {
        // REMOTE is in both files with different states; LIVE is only in the screen's own file.
        write("audio_cache.dat", "[" + entry(REMOTE, "CANCELLED") + "]");
        write("Audio515272_cache.dat", "[" + entry(REMOTE, "ERROR") + "," + entry(LIVE, "ERROR") + "]");
        ActivityController<Audio515272> c = host.launch(null);
        // Both files' records are kept; for the same url the shared file's record wins.
        assertEquals("Download cancelled", status(c.get(), 2));
        assertEquals("Download failed", status(c.get(), 3));
        // The screen's own file is removed once its records are merged.
        assertFalse(app.getFileStreamPath("Audio515272_cache.dat").exists());

        c.pause().stop().destroy();
        host.settle();
        AudioCacheMap saved = AudioCacheMap.readFile(app, "audio_cache.dat");
        assertEquals(CacheItem.CacheState.CANCELLED, saved.getState(REMOTE));
        assertEquals(CacheItem.CacheState.ERROR, saved.getState(LIVE));
    }

    @Test
    public void aDownloadGoesQueuedDownloadingDownloadedAndADeleteMakesItReady() {
        host.launch(null);
        // Registered after the launch, so only this test's calls are recorded; states keeps only
        // REMOTE's status changes.
        List<String> states = record("com.velvelix.music.app.AudioCache.broadcast.STATUS_CHANGE");
        List<String> runs = record(DOWNLOADER + "broadcast.DOWNLOADING");
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.downloadFile(REMOTE);
        host.settle();
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
        assertTrue(cache.isFileCached(REMOTE));

        // A cached file that is still there is not fetched again.
        states.clear();
        cache.downloadFile(REMOTE);
        host.settle();
        // Asking again for a file still present reports READY only and starts no second downloader
        // run, so runs stays at one; the service has also left the foreground.
        assertEquals(Arrays.asList("READY"), states);
        assertEquals(1, runs.size());
        assertTrue(shadowOf(cache).isForegroundStopped());

        states.clear();
        cache.deleteCachedFile(REMOTE);
        host.settle();
        // A delete also reports READY, and afterwards the directory is empty.
        assertEquals(Arrays.asList("READY"), states);
        assertFalse(cache.isFileCached(REMOTE));
        assertEquals(0, new File(AudioCacheMap.getDirectory()).list().length);
    }

    @Test
    public void theDownloaderRefusesHtmlRunsOneDownloadPerUrlAndIgnoresAnOlderCancel() {
        host.launch(null);
        List<String> results = record(DOWNLOADER + "broadcast.DOWNLOADING", DOWNLOADER + "broadcast.DOWNLOADED",
            DOWNLOADER + "broadcast.CANCELLED", DOWNLOADER + "broadcast.ERROR");
        AudioCacheService cache = host.service(AudioCacheService.class);

        // A url answered with HTML: the downloader reports DOWNLOADING then ERROR and keeps no
        // file.
        String html = "http://localhost:8765/7.html";
        cache.downloadFile(html);
        host.settle();
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), results);
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(html).state);
        assertEquals(0, new File(AudioCacheMap.getDirectory()).list().length);

        // A second request while the first is in flight, and a cancel older than the request.
        results.clear();
        // Both requests return true, yet only one DOWNLOADING follows, so a second request for a
        // url already in flight starts no second run.
        assertTrue(cache.downloadFile(REMOTE));
        assertTrue(cache.downloadFile(REMOTE));
        Intent cancel = new Intent(DOWNLOADER + "action.CANCEL", null, app, FileDownloader.class);
        cancel.putExtra("com.velvelix.music.app.extra.FROM_URI", REMOTE);
        // The cancel's TIMESTAMP is one minute before now, older than the requests, and the
        // download still completes.
        cancel.putExtra("com.velvelix.music.app.extra.TIMESTAMP", System.currentTimeMillis() - 60000);
        app.startService(cancel);
        host.settle();
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), results);
        assertTrue(cache.isFileCached(REMOTE));
    }

    /** The status text of a row, without the current-track mark. */
    private static String status(Audio515272 activity, int row) {
        // Rows read as "row N: title | status". Removing "Current track · " before "Current track"
        // turns "Current track · Playing" into "Playing" and a bare "Current track" into ""; the
        // other order would leave " · Playing".
        for (String line : AppHost.screenText(activity)) {
            if (line.startsWith("row " + row + ": ")) {
                return line.substring(line.indexOf(" | ") + 3).replace("Current track · ", "").replace("Current track", "");
            }
        }
        // A missing row fails the test instead of returning null.
        throw new AssertionError("no row " + row);
    }

    /** Collects the last part of each local broadcast's action, or its STATUS extra when it has one. */
    private List<String> record(String... actions) {
        final List<String> seen = new ArrayList<String>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Every category an intent carries must be in the filter, so adding the default category
        // lets broadcasts sent with it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra("com.velvelix.music.app.extra.STATUS");
                // Broadcasts with a STATUS extra count only when their FILE extra is REMOTE; those
                // without one are always kept.
                if (state == null || REMOTE.equals(intent.getStringExtra("com.velvelix.music.app.extra.FILE"))) {
                    // The greedy pattern drops everything up to the last dot, so
                    // "...broadcast.DOWNLOADED" becomes "DOWNLOADED".
                    seen.add(state != null ? state : intent.getAction().replaceAll(".*\\.", ""));
                }
            }
        }, filter);
        // The list fills as broadcasts are delivered, so callers read it after host.settle() and
        // may clear it between steps.
        return seen;
    }

    /**
     * One record in the cache map's file form: not cached, no file name, position 0; only the url
     * and the state vary.
     */
    private static String entry(String url, String state) {
        return "{\"url\":\"" + url + "\",\"cached\":false,\"state\":\"" + state + "\",\"fileName\":\"\",\"position\":0}";
    }

    private void write(String name, String text) throws Exception {
        // MODE_PRIVATE replaces any earlier content of the file in the app's private files
        // directory.
        OutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
    }
}
