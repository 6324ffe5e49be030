/*
 * Checks playback through the player screen and AudioService on Robolectric. Each test clicks
 * buttons, rows or menu items, lets host.settle() run the resulting work, and uses host.advance to
 * move the clock. That way it can check playback position, track ends and the blinking of the
 * paused time. Screen state is read from the text lines of AppHost.screenText. Two tests bypass
 * the screen: one pins Playlist's next and previous rules under each repeat and shuffle mode, and
 * one starts the service with intents to check its error broadcasts.
 */
package com.velvelix.music.wahyudev;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.velvelix.music.wahyudev.Playlist.TrackAdvance.AUTOMATIC;
import static com.velvelix.music.wahyudev.Playlist.TrackAdvance.MANUAL;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.velvelix.music.wahyudev.AudioService.ServiceState;
import com.velvelix.music.wahyudev.Playlist.RepeatMode;
import com.velvelix.music.wahyudev.Playlist.ShuffleMode;
import com.velvelix.music.wahyudev.Playlist.TrackAdvance;
import com.velvelix.music.wahyudev.host.AppHost;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * The text of the play/pause visibility line while playing and while not.
     */
    private static final String PLAYING = "play: gone, pause: visible";
    private static final String IDLE = "play: visible, pause: gone";
    /**
     * Extra naming the playlist index a PLAY intent should start.
     */
    private static final String TRACK_INDEX = "com.velvelix.music.player.extra.TRACK_INDEX";

    private final AppHost host = new AppHost();

    /** The row at position, once the list has laid its rows out. */
    private static View row(Audio515272 screen, int position) {
        // The text is discarded; the call is made so the rows are laid out before a holder is
        // looked up.
        AppHost.screenText(screen);
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private void press(View view) {
        view.performClick();
        // Settling after every click lets the service and its broadcasts update the screen before
        // the caller checks it.
        host.settle();
    }

    /** The now-playing, time and play/pause lines of the screen. */
    private static List<String> controls(Audio515272 screen) {
        return AppHost.screenText(screen).subList(1, 4);
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        Audio515272 screen = host.launch(null).get();
        // Row 1 is Track Two, two seconds long, and only that row gets the current mark.
        press(row(screen, 1));
        assertEquals(asList("now playing: Track Two", "time: 0:00 / 0:02", PLAYING), controls(screen));
        assertEquals(asList("row 0: Track One | ", "row 1: Track Two | Current track"),
            AppHost.screenText(screen).subList(4, 6));
        assertEquals(ServiceState.Playing, host.service(AudioService.class).getState());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumesWhereItPaused() {
        Audio515272 screen = host.launch(null).get();
        press(screen.findViewById(R.id.play));
        AudioService service = host.service(AudioService.class);
        assertEquals(asList("now playing: Track One", "time: 0:00 / 0:01", PLAYING), controls(screen));

        // Pause 700 ms in; then each 500 ms step flips the time view, starting hidden, while the
        // position stays where it paused.
        host.advance(700);
        press(screen.findViewById(R.id.pause));
        assertEquals(IDLE, controls(screen).get(2));
        int pausedAt = service.getPosition();
        View time = screen.findViewById(R.id.time_current);
        List<Integer> blink = new ArrayList<Integer>();
        for (int i = 0; i < 4; i++) {
            host.advance(500);
            blink.add(time.getVisibility());
        }
        assertEquals(asList(View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE), blink);
        assertEquals(pausedAt, service.getPosition());

        press(screen.findViewById(R.id.play));
        // Play resumes from the paused position, allowing up to 200 ms of drift.
        assertTrue(service.getPosition() >= pausedAt && service.getPosition() < pausedAt + 200);
        assertEquals(PLAYING, controls(screen).get(2));
        host.advance(500);
        // Once playing again, the time view stays visible.
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void stopButtonAndMenuStopResetTheControls() {
        Audio515272 screen = host.launch(null).get();
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        AudioService service = host.service(AudioService.class);
        press(row(screen, 1));
        host.advance(1200);
        // 1200 ms into Track Two shows 0:01.
        assertEquals("time: 0:01 / 0:02", controls(screen).get(1));
        assertTrue(bar.getProgress() > 0);
        press(screen.findViewById(R.id.stop));
        assertEquals(ServiceState.Stopped, service.getState());
        // Stop clears the title and returns the bar and the elapsed time to 0, while the track
        // length stays shown.
        assertEquals(0, bar.getProgress());
        assertEquals(asList("now playing: ", "time: 0:00 / 0:02", IDLE), controls(screen));

        press(row(screen, 0));
        host.advance(500);
        // The menu's stop, clicked during Track One, resets the same way, and the time line keeps
        // that track's 0:01 length.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertEquals(ServiceState.Stopped, service.getState());
        assertEquals(asList("now playing: ", "time: 0:00 / 0:01", IDLE), controls(screen));
    }

    /** The screen hands the service its list on connecting, so with nothing playing Next plays too. */
    @Test
    public void nextAndPreviousMoveTheRowWhenStoppedAndChangeThePlayingTrack() {
        Audio515272 screen = host.launch(null).get();
        // With nothing playing, Next only moves the current mark to row 1, and the title still
        // reads No track selected.
        press(screen.findViewById(R.id.next));
        assertEquals("now playing: No track selected", controls(screen).get(0));
        assertEquals("row 1: Track Two | Current track", AppHost.screenText(screen).get(5));

        // Prev moves the mark back, so Play starts Track One and Next then plays Track Two.
        press(screen.findViewById(R.id.prev));
        press(screen.findViewById(R.id.play));
        press(screen.findViewById(R.id.next));
        assertEquals(asList("now playing: Track Two", "time: 0:00 / 0:02", PLAYING), controls(screen));
        press(screen.findViewById(R.id.prev));
        assertEquals("now playing: Track One", controls(screen).get(0));
        assertEquals(asList("row 0: Track One | Current track", "row 1: Track Two | "),
            AppHost.screenText(screen).subList(4, 6));
    }

    @Test
    public void shuffleAndRepeatAreKeptAndFollowedWhenATrackEnds() {
        ActivityController<Audio515272> launched = host.launch(null);
        press(launched.get().findViewById(R.id.indicator_shuffle));
        // One tap of the repeat indicator sets repeat one, as the toast says.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        press(launched.get().findViewById(R.id.indicator_repeat));
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());

        // A new launch reads both modes back and hands them to the service.
        launched.pause().stop().destroy();
        host.settle();
        Audio515272 screen = host.launch(null).get();
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        AudioService service = host.service(AudioService.class);
        assertEquals(ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Menu clicks here are not settled, yet the service's mode has already changed.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        // Repeat one replays the track that ended; after the menu's repeat off the next one follows.
        press(row(screen, 0));
        // Track One lasts 0:01, so after 1600 ms it has ended and, with repeat one, started again
        // from near 0.
        host.advance(1600);
        assertEquals("track_one.wav", service.getCurrentItem().url);
        assertTrue(service.getPosition() < 500);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // With repeat off, the next end moves on to Track Two.
        host.advance(1600);
        assertEquals("now playing: Track Two", controls(screen).get(0));
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayingTrack() {
        Audio515272 screen = host.launch(null).get();
        press(row(screen, 1));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The bar's own listener is called directly; fromUser true is how a drag arrives.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onProgressChanged(bar, 2000, true);
        host.settle();
        AudioService service = host.service(AudioService.class);
        int position = service.getPosition();
        // Seeking to 2000 ms lands within 100 ms of it.
        assertTrue(position >= 2000 && position < 2100);
        assertEquals("time: 0:02 / 0:02", controls(screen).get(1));
        // A change the app made itself (not the user's) does not seek.
        drag.onProgressChanged(bar, 100, false);
        host.settle();
        // With fromUser false, the position is not set back to 100 ms.
        assertTrue(service.getPosition() >= position);
    }

    @Test
    public void launchIntentAutoPlaysTheTrackItNames() {
        // The AutoPlayTrack extra holds a row index, so 1 starts track_two.wav on launch.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Audio515272.class).putExtra("AutoPlayTrack", 1);
        Audio515272 screen = host.launch(intent).get();
        assertEquals("track_two.wav", host.service(AudioService.class).getCurrentItem().url);
        assertEquals(asList("now playing: Track Two", "time: 0:00 / 0:02", PLAYING), controls(screen));
    }

    /** The remote track as with the station down (set here: another run's station may hold the port). */
    @Test
    public void aTrackThatCannotBeOpenedShowsTheErrorInTheTitle() throws Exception {
        // addException makes the shadow player throw this IOException when it is given that url as
        // its data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/tracks/remote_tone.wav"),
            new IOException("connection refused"));
        Audio515272 screen = host.launch(null).get();
        press(row(screen, 2));
        AudioService service = host.service(AudioService.class);
        assertEquals(ServiceState.Stopped, service.getState());
        // One failure leaves the service Stopped, errorCount at 1 and the time line at 0:00 /
        // 0:00.
        assertEquals(1, service.errorCount);
        assertEquals(asList("now playing: Unable to play Remote Tone", "time: 0:00 / 0:00", IDLE), controls(screen));

        // The next request starts with a clean count and plays.
        press(row(screen, 0));
        assertEquals(0, service.errorCount);
        assertEquals("now playing: Track One", controls(screen).get(0));
    }

    @Test
    public void playlistAdvanceFollowsRepeatAndShuffleAndIgnoresInvalidIndexes() {
        // The same array serves as urls, titles and descriptions.
        String[] urls = {"a", "b", "c"};
        Playlist list = new Playlist.PlaylistBuilder("rules", "Rules")
            .addTracks(urls, urls, urls, new String[] {"ASSET", "ASSET", "ASSET"}).build();
        // Repeat off: a track that ends last stops the list (-1); the user's Next and Previous wrap.
        list.setCurrentIndex(2);
        // From the last index 2 with repeat off, AUTOMATIC returns false (-1); MANUAL wraps to 0,
        // and movePrevious from 0 wraps back to 2.
        assertEquals(-1, next(list, AUTOMATIC));
        assertEquals(0, next(list, MANUAL));
        list.movePrevious();
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = RepeatMode.ONE_TRACK;
        // Java evaluates arguments left to right, so the calls run in the order written: repeat
        // one keeps 2 on a track's end, while MANUAL still moves to 0.
        assertEquals(asList(2, 0), asList(next(list, AUTOMATIC), next(list, MANUAL)));
        list.repeatMode = RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        // Repeat all wraps the automatic advance from 2 to 0.
        assertEquals(0, next(list, AUTOMATIC));

        // Shuffled, the play order is shuffleOrder, and its end is the end of the list.
        list.shuffleMode = ShuffleMode.SHUFFLE;
        // With order 2, 0, 1 and current 2, automatic steps give 0, then 1, then -1, because 1 is
        // last in the order though not in the list.
        list.shuffleOrder = asList(2, 0, 1);
        list.setCurrentIndex(2);
        list.repeatMode = RepeatMode.OFF;
        assertEquals(asList(0, 1, -1), asList(next(list, AUTOMATIC), next(list, AUTOMATIC),
            next(list, AUTOMATIC)));
        list.repeatMode = RepeatMode.ALL_TRACKS;
        // Repeat all wraps to the order's first entry, 2, and movePrevious from 2 wraps to the
        // order's last, 1.
        assertEquals(2, next(list, AUTOMATIC));
        list.movePrevious();
        assertEquals(1, list.getCurrentIndex());

        // Invalid indexes are ignored; an empty list has no current track and no next one.
        list.setCurrentIndex(3);
        // Both out-of-range indexes are dropped, leaving 1.
        list.setCurrentIndex(-1);
        assertEquals(1, list.getCurrentIndex());
        assertNull(list.getItem(3));
        Playlist empty = new Playlist.PlaylistBuilder("empty", "Empty").build();
        assertEquals(-1, empty.getCurrentIndex());
        assertEquals(-1, next(empty, MANUAL));
    }

    /** The index moveNext moved to, or -1 when it returned false. */
    private static int next(Playlist list, TrackAdvance advance) {
        return list.moveNext(advance) ? list.getCurrentIndex() : -1;
    }

    /** At a track's end the service follows the repeat mode; each failure counts and is broadcast. */
    @Test
    public void serviceFollowsTheRepeatModeAndReportsEachFailure() {
        final List<String> errors = new ArrayList<String>();
        Application app = RuntimeEnvironment.getApplication();
        // Collects each ERROR broadcast's message in order.
        IntentFilter filter = new IntentFilter("com.velvelix.music.player.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.velvelix.music.player.extra.ERROR_MESSAGE"));
            }
        }, filter);
        Intent play = new Intent("com.velvelix.music.player.audio.action.PLAY", null, app, AudioService.class);
        // This first PLAY comes before any playlist is set, which gives the first "No track to
        // play".
        app.startService(play);
        host.settle();
        AudioService service = host.service(AudioService.class);
        // Index 0 names a file that cannot be opened, so wrapping onto it fails.
        String[] urls = {"missing.wav", "track_one.wav", "track_two.wav"};
        Playlist list = new Playlist.PlaylistBuilder("rules", "Rules")
            .addTracks(urls, new String[] {"Missing", "One", "Two"}, urls, new String[] {"ASSET", "ASSET", "ASSET"})
            .build();
        list.repeatMode = RepeatMode.ALL_TRACKS;
        service.setPlaylist(list);
        // Repeat all: the last track wraps to the first, which cannot be opened.
        app.startService(new Intent(play).putExtra(TRACK_INDEX, 2));
        host.advance(2600);
        assertEquals(0, list.getCurrentIndex());
        // Repeat off: the last track stops the list.
        service.setRepeatMode(RepeatMode.OFF);
        app.startService(new Intent(play).putExtra(TRACK_INDEX, 2));
        host.advance(2600);
        assertEquals(ServiceState.Stopped, service.getState());
        assertEquals(2, list.getCurrentIndex());
        // Index 7 is past the three tracks, which gives the last "No track to play".
        app.startService(new Intent(play).putExtra(TRACK_INDEX, 7));
        host.settle();
        assertEquals(asList("No track to play", "Unable to play Missing", "No track to play"), errors);
        assertEquals(3, service.errorCount);
    }
}
