/*
 * Runs playback for the app. Commands arrive as started intents (play, pause, stop, next,
 * previous) and as direct calls through the binder. Each track goes through playTrack, which
 * releases the old MediaPlayer, picks a cached file, an asset or the network as the source, and
 * prepares it asynchronously. The prepared, completion and error listeners then move the state
 * among Preparing, Playing, Paused and Stopped, and every change is broadcast locally. A bound
 * AudioCacheService supplies cached files and stores resume positions, and a play request for a
 * list not held waits in static fields until that list is reported.
 */
package com.velvelix.music.wahyudev;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The app's player service. It plays the playlist it holds with one MediaPlayer, one track at a
 * time, and reports state, position, track title and errors through local broadcasts. Clients
 * bind through LocalBinder and send commands as started intents.
 */
public class AudioService extends Service {

    /**
     * Preparing lasts from playTrack until onPrepared; Stopped is also the starting state.
     */
    public enum ServiceState { Preparing, Playing, Paused, Stopped }

    /**
     * The command actions; the getters near the end return them to clients that build start
     * intents.
     */
    private static final String ACTION_PREFIX = "com.velvelix.music.player.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREV = ACTION_PREFIX + "PREV";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String EXTRA_PREFIX = "com.velvelix.music.player.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    /**
     * Broadcast actions, always sent through send(), so each carries the default category.
     */
    private static final String BROADCAST_PREFIX = "com.velvelix.music.player.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The running service and the play request that waits for its playlist. The playlist manager
     * calls the statics on its worker thread; they post to the main looper, and these fields are
     * only read and written there.
     */
    private static AudioService instance;
    private static String pendingPlaylistId;
    private static int pendingTrackIndex;

    /**
     * Counts errors that stopped a track. Clients reset it before new requests.
     */
    public int errorCount;

    /**
     * Runs the position loop on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;
    private Playlist playlist;
    private MediaPlayer player;
    /** The item loaded into the player; null when none. */
    private AudioItem currentItem;
    private ServiceState state = ServiceState.Stopped;
    /**
     * True only between onPrepared and the next releasePlayer. It guards every call that needs a
     * prepared player: seekTo, getPosition, getDuration and keepPosition.
     */
    private boolean prepared;
    /**
     * Set in playTrack only for the network source; releasePlayer clears it.
     */
    private boolean streaming;
    /** Whether a track starts by itself once prepared; otherwise it waits in Paused. */
    private boolean autoPlay = true;
    /**
     * The last player type a start intent named; it is echoed in every state broadcast.
     */
    private int playerType;

    /**
     * cacheService stays null until the bind completes and after a disconnect. Every use checks
     * for null, so playback still works without cached files or resume positions.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof LocalBinder) {
                cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Broadcasts the position about once a second, and stops reposting once not playing.
     */
    private final Runnable positionRunnable = new Runnable() {
        @Override
        public void run() {
            // Ends the loop: once the state leaves Playing, the runnable is not posted again.
            if (state != ServiceState.Playing) {
                return;
            }
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
            send(intent);
            handler.postDelayed(this, 1000L);
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            // A track the cache remembers starts where it was left. Live streams cannot seek.
            String url = currentItem.url;
            // For example, a remembered position of 95000 ms starts the track at 1:35, while 0
            // starts it at the beginning.
            if (cacheService != null && !currentItem.type.isLiveStream() && cacheService.hasItem(url)) {
                int start = cacheService.getItem(url).position;
                if (start > 0) {
                    mp.seekTo(start);
                }
            }
            if (autoPlay) {
                mp.start();
                setState(ServiceState.Playing);
            } else {
                setState(ServiceState.Paused);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // A finished track starts from the beginning next time.
            AudioItem finished = currentItem;
            // Released before the 0 is saved. With prepared now false, the keepPosition inside
            // playTrack or stopPlayback skips, so the end position does not overwrite the 0.
            releasePlayer();
            if (cacheService != null && !finished.type.isLiveStream()) {
                cacheService.savePosition(finished.url, 0);
            }
            // When moveNext reports no further track, playback stops.
            if (playlist != null && playlist.moveNext(Playlist.TrackAdvance.AUTOMATIC)) {
                autoPlay = true;
                playTrack(playlist.getCurrentIndex());
            } else {
                stopPlayback();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // The message names the title, or the url when the track has none.
            fail(getString(R.string.audio_service_unable_to_play, describe(currentItem)));
            // Handled, so no completion follows.
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The static handle the playlist callbacks use to find the running service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // BIND_AUTO_CREATE creates the cache service if it is not running. The connection fills
        // cacheService asynchronously, so the first commands may see null.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // The position is saved first because releasePlayer clears prepared and drops the player
        // that keepPosition reads.
        keepPosition();
        releasePlayer();
        handler.removeCallbacks(positionRunnable);
        unbindService(cacheConnection);
        // Clears the handle only if it still points here, so a newer instance set in its own
        // onCreate is not wiped.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder around this service.
        return new LocalBinder<AudioService>(this);
    }

    /**
     * START only brings the service up; the other actions are commands.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction() == null) {
            // Intents without an action, null ones included, are ignored and leave the service as
            // it is.
            return START_NOT_STICKY;
        }
        // Without the extra, the previous player type is kept.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // autoPlay stays false until the next play or skip sets it again.
            autoPlay = false;
            stopPlayback();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // The return value is ignored; skipTo plays whatever index the list now points at.
                playlist.moveNext(Playlist.TrackAdvance.MANUAL);
                skipTo(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                playlist.movePrevious();
                skipTo(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Next and previous change the playing track; with nothing playing only the current index
     * moves, and Stopped is sent again so the screen redraws the rows.
     */
    private void skipTo(int index) {
        if (state == ServiceState.Stopped) {
            setState(ServiceState.Stopped);
            return;
        }
        autoPlay = true;
        playTrack(index);
    }

    private void handlePlay(Intent intent) {
        // A request for a list this service does not hold waits until the manager loads it.
        String listId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // For example, with list "a" held, a request for "b" parks "b" and its index. A request
        // without a list id uses the held list.
        if (listId != null && (playlist == null || !listId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            pendingPlaylistId = listId;
            pendingTrackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            try {
                // Without a load intent nothing is sent, and the request still waits for
                // onPlaylistLoaded or onPlaylistExpanded with that id.
                if (loadIntent != null) {
                    loadIntent.send();
                }
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent can never deliver the list, so the wait is dropped and
                // an error is reported.
                pendingPlaylistId = null;
                fail(getString(R.string.audio_service_no_track));
            }
            return;
        }
        autoPlay = true;
        if (playlist == null) {
            fail(getString(R.string.audio_service_no_track));
            return;
        }
        // Without an index extra, the list's current track is played.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        // Resuming the same source keeps the paused position instead of preparing again. isSame
        // ignores query and case, so a url whose query changed still resumes.
        if (state == ServiceState.Paused && prepared
                && AudioItem.isSame(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(ServiceState.Playing);
        } else {
            playTrack(index);
        }
    }

    /**
     * Loads the track at index of the held list and prepares it. The player starts in
     * onPrepared.
     */
    private void playTrack(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // Saves the outgoing track's position before the player is released, since releasePlayer
        // clears prepared.
        keepPosition();
        releasePlayer();
        // With no list, or nothing at that index, playback ends with an error; the old player is
        // already gone.
        if (item == null) {
            fail(getString(R.string.audio_service_no_track));
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        setState(ServiceState.Preparing);
        // Preparing, the title and the track change go out before the player is built, so the
        // screen updates while the track prepares.
        sendNowPlayingText();
        send(new Intent(BROADCAST_TRACK_CHANGED));

        player = new MediaPlayer();
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        try {
            String url = item.url;
            // A cached file comes first, ahead of both the asset and the network, even for an
            // asset item.
            if (cacheService != null && cacheService.isFileCached(url)) {
                player.setDataSource(cacheService.getLocalPath(url));
            } else if (item.isAsset()) {
                String folder = playlist.folder;
                // For example, folder "tracks" and url "intro.mp3" open the asset
                // "tracks/intro.mp3"; without a folder, the url is the asset path.
                String path = folder == null || folder.isEmpty() ? url : folder + "/" + url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // Set before setDataSource, so it is true even if that call throws; the
                // releasePlayer inside fail then clears it.
                streaming = true;
                player.setDataSource(url);
            }
            // Preparation continues in the background, and onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.audio_service_unable_to_play, describe(item)));
        }
    }

    private void pause() {
        // A track still preparing waits in Paused instead of starting.
        autoPlay = false;
        // In Preparing or Paused only the flag changes, and onPrepared will then stop in Paused.
        if (state == ServiceState.Playing) {
            player.pause();
            // Stored at pause, so the position survives even if the service is destroyed before
            // the track resumes.
            keepPosition();
            setState(ServiceState.Paused);
        }
    }

    private void stopPlayback() {
        keepPosition();
        releasePlayer();
        // Cleared so getNowPlayingText returns "" and isSame no longer matches the old item.
        currentItem = null;
        setState(ServiceState.Stopped);
    }

    /**
     * An error ends the track: the player is dropped, Stopped is sent, then the message. That
     * order leaves the message on screen, since the screen blanks its title on Stopped.
     */
    private void fail(String message) {
        errorCount++;
        releasePlayer();
        currentItem = null;
        setState(ServiceState.Stopped);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    /**
     * Saves the play position of the loaded track in the cache, so it resumes there later.
     */
    private void keepPosition() {
        // prepared implies that both player and currentItem are set, and the next line needs both.
        if (cacheService != null && prepared && !currentItem.type.isLiveStream()) {
            cacheService.savePosition(currentItem.url, player.getCurrentPosition());
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
    }

    private void setState(ServiceState newState) {
        state = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(intent);
        // Any pending loop is removed first, so at most one position loop runs and entering
        // Playing twice does not double the rate.
        handler.removeCallbacks(positionRunnable);
        if (newState == ServiceState.Playing) {
            handler.post(positionRunnable);
        }
    }

    private void sendNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        send(intent);
    }

    private void send(Intent intent) {
        // Local broadcasts match receivers through IntentFilter, which requires each intent
        // category to appear in the filter, so receivers must list the default category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The title for messages, or the url when the track has no title.
     */
    private static String describe(AudioItem item) {
        if (item == null) {
            return "";
        }
        return item.title != null && item.title.length() > 0 ? item.title : item.url;
    }

    /**
     * Called by the playlist manager on its worker thread when it loaded a list.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        takePendingPlaylist(loaded);
    }

    /**
     * Called by the playlist manager on its worker thread when it expanded a list.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        takePendingPlaylist(expanded);
    }

    /**
     * On the main looper: if the running service waits for this list, it takes the list and plays
     * the requested track. A list without tracks (the shell an expand starts from) is not taken.
     */
    private static void takePendingPlaylist(final Playlist list) {
        // A new Handler per call. The runnable reads and writes instance and the pending fields on
        // the main thread, as handlePlay does.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // For example, a list with id "b" is taken only while "b" is pending; a list with
                // another id, or an empty one, leaves the wait in place.
                if (service == null || list == null || list.size() == 0 || pendingPlaylistId == null
                        || !pendingPlaylistId.equals(list.id)) {
                    return;
                }
                // Cleared before playing, so a second delivery of the same list does not restart
                // the track.
                pendingPlaylistId = null;
                service.playlist = list;
                service.autoPlay = true;
                service.playTrack(pendingTrackIndex);
            }
        });
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the held list without touching the loaded track.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void seekTo(int ms) {
        // Ignored until onPrepared has run.
        if (prepared) {
            player.seekTo(ms);
        }
    }

    /**
     * The play position in ms, or -1 when no track is loaded.
     */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * The track length in ms, or -1 when no track is loaded.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == ServiceState.Playing;
    }

    public boolean isPaused() {
        return state == ServiceState.Paused;
    }

    public boolean isStopped() {
        return state == ServiceState.Stopped;
    }

    /**
     * True while a remote or live item plays from the network rather than the cache.
     */
    public boolean isStreaming() {
        return streaming && state == ServiceState.Playing;
    }

    public boolean isTrackLoaded() {
        return prepared;
    }

    public ServiceState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        // Empty when nothing is loaded or the item has no title.
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a list, repeat reads as OFF.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a list, the change is dropped.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a list, shuffle reads as SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
