/*
 * Robolectric tests for the track info dialog of Audio515272, which covers bundled, remote and
 * live rows, cancelling, rotation and hidden empty sections. A track-info click shows a progress
 * dialog while activity.trackInfoTask runs, and once the work settles an alert dialog lists the
 * tags. infoDialog flattens the visible children of that dialog so a whole layout is compared as
 * one list. One test parses the station status form with ShoutcastInfo directly, and another shows
 * that a failed status page is not fetched again.
 */
package com.velvelix.music.wahyudev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velvelix.music.wahyudev.host.AppHost;
import com.velvelix.music.wahyudev.host.StationStandIn;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Used by both live-stream tests, whose dialogs end with this description.
     */
    private static final String LIVE_DESCRIPTION = "The station's live stream.";

    @Test
    public void bundledTrackShowsItsTags() {
        AppHost host = new AppHost();
        Audio515272 activity = host.launch(null).get();
        assertTrue(AppHost.clickTrackMenu(activity, 0, R.string.audio_context_menu_track_info));
        // The progress dialog shows synchronously, before the fetch runs.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        host.settle();
        assertFalse(progress.isShowing());
        // Every section is a heading, a divider as "----" and a value; the track title comes first
        // with no divider.
        assertEquals(Arrays.asList("Track One", "Artist", "----", "Bundled Artist", "Album", "----", "Bundled Album",
            "Year", "----", "2023", "Description", "----", "A bundled tone."), infoDialog());
    }

    @Test
    public void remoteTrackShowsTheTagsOfItsUrl() throws Exception {
        StationStandIn station = new StationStandIn();
        station.start();
        try {
            AppHost host = new AppHost();
            Audio515272 activity = host.launch(null).get();
            AppHost.clickTrackMenu(activity, 2, R.string.audio_context_menu_track_info);
            host.settle();
            assertEquals(Arrays.asList("Remote Tone", "Artist", "----", "Station Stand-in", "Album", "----",
                "Stand-in Album", "Year", "----", "2024", "Description", "----", "A tone served by the station."),
                infoDialog());
        } finally {
            station.stop();
        }
    }

    @Test
    public void liveStreamShowsTheStationStatusPage() throws Exception {
        StationStandIn station = new StationStandIn();
        station.start();
        try {
            AppHost host = new AppHost();
            Audio515272 activity = host.launch(null).get();
            AppHost.clickTrackMenu(activity, 3, R.string.audio_context_menu_track_info);
            host.settle();
            // The status values come from the station's form; "Listeners: 0 (0 unique)" joins the
            // current and unique counts.
            assertEquals(Arrays.asList("Station Live\n\nStation Stand-in - Test Tone", "Station", "----",
                "Status: online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMaximum listeners: 32\nBitrate: 64 kbps",
                "Description", "----", LIVE_DESCRIPTION), infoDialog());
        } finally {
            station.stop();
        }
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() throws Exception {
        AppHost host = new AppHost();
        Audio515272 activity = host.launch(null).get();
        // A station that takes the connection but never answers, so the fetch is still running.
        ServerSocket silentStation = new ServerSocket(8765, 1, InetAddress.getLoopbackAddress());
        // Declared outside try so they can be asserted after the socket is closed.
        Dialog progress;
        DataSourceProbeTask fetch;
        try {
            AppHost.clickTrackMenu(activity, 2, R.string.audio_context_menu_track_info);
            progress = ShadowDialog.getLatestDialog();
            // Captured before cancelling so the same task can be checked once the dialog is gone.
            fetch = activity.trackInfoTask;
            progress.cancel();
            // Runs the cancel listener on the main looper so the task is cancelled before the
            // socket closes.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Closed before settle so the pending connection ends rather than blocking the settle.
            silentStation.close();
        }
        host.settle();
        assertFalse(progress.isShowing());
        // No info dialog follows the cancel, and the silent failure shows no toast either.
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(fetch.isCancelled());
    }

    @Test
    public void openInfoDialogAndItsScrollComeBackAfterRotation() {
        AppHost host = new AppHost();
        ActivityController<Audio515272> controller = host.launch(null);
        AppHost.clickTrackMenu(controller.get(), 0, R.string.audio_context_menu_track_info);
        host.settle();
        List<String> shown = infoDialog();
        Dialog before = ShadowDialog.getLatestDialog();
        ScrollView scroll = (ScrollView) before.findViewById(R.id.scrollview);
        // Scrolled to 30 so the test can check that recreation restores this offset along with the
        // text.
        scroll.scrollTo(0, 30);
        assertEquals(30, scroll.getScrollY());

        controller.recreate();
        host.settle();
        Dialog after = ShadowDialog.getLatestDialog();
        // Recreation builds a new dialog, yet its text and scroll match the one before.
        assertNotSame(before, after);
        assertEquals(shown, infoDialog());
        assertEquals(30, ((ScrollView) after.findViewById(R.id.scrollview)).getScrollY());
    }

    @Test
    public void statusPageIsReadFromTheShoutcastForm() {
        // The body holds comma-separated fields: six integers in the order listeners, status,
        // peak, max, unique, bitrate, and the rest, commas included, is the song title.
        ShoutcastInfo info = ShoutcastInfo.parse("<html><BODY>3,1,5,32,4,128,Band - Song, Part 2</BODY></html>");
        assertEquals(Arrays.asList(3, 1, 5, 32, 4, 128), Arrays.asList(info.currentListeners, info.streamStatus,
            info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
        assertEquals("Band - Song, Part 2", info.getSongTitle());
        // Null with only six fields, with a non-numeric count, or with no body element.
        assertNull(ShoutcastInfo.parse("<html><body>3,1,5,32,4,128</body></html>"));
        assertNull(ShoutcastInfo.parse("<html><body>3,1,five,32,4,128,Song</body></html>"));
        assertNull(ShoutcastInfo.parse("3,1,5,32,4,128,Song"));
    }

    @Test
    public void emptySectionsAreHiddenWithTheirHeadingAndLine() {
        AppHost host = new AppHost();
        Audio515272 activity = host.launch(null).get();
        AppHost.clickTrackMenu(activity, 1, R.string.audio_context_menu_track_info);
        host.settle();
        // Track two has only a description, so artist, album and year are hidden with their
        // headings and dividers.
        assertEquals(Arrays.asList("Track Two", "Description", "----", "Another bundled tone."), infoDialog());
    }

    @Test
    public void aFailedStatusPageShowsTheTitleAloneAndIsNotAskedForAgain() throws Exception {
        AppHost host = new AppHost();
        Audio515272 activity = host.launch(null).get();
        AppHost.clickTrackMenu(activity, 3, R.string.audio_context_menu_track_info);
        host.settle();
        // With the status page unreachable, the title appears without the station line and the
        // station section is gone.
        List<String> titleAlone = Arrays.asList("Station Live", "Description", "----", LIVE_DESCRIPTION);
        assertEquals(titleAlone, infoDialog());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The station is back, but the url that failed is not queried again.
        StationStandIn station = new StationStandIn();
        station.start();
        try {
            AppHost.clickTrackMenu(activity, 3, R.string.audio_context_menu_track_info);
            // The earlier failure is reused, so no task is started and the dialog is built from
            // what is already known.
            assertNull(activity.trackInfoTask);
            host.settle();
            assertEquals(titleAlone, infoDialog());
        } finally {
            station.stop();
        }
    }

    /** The showing track info dialog: its visible texts, "----" for a visible line; empty when none shows. */
    private static List<String> infoDialog() {
        // The latest dialog may still be the progress dialog, which the instanceof check excludes,
        // giving an empty list.
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> lines = new ArrayList<String>();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            // The scroll view's single child holds the sections, so its direct children are the
            // lines read here.
            ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.scrollview)).getChildAt(0);
            for (int i = 0; i < content.getChildCount(); i++) {
                View view = content.getChildAt(i);
                if (view.getVisibility() == View.VISIBLE) {
                    // Visible views that are not text are recorded as "----".
                    lines.add(view instanceof TextView ? ((TextView) view).getText().toString() : "----");
                }
            }
        }
        return lines;
    }
}
