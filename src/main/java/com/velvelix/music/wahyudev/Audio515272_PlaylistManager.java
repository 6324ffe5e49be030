/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * announces each result through local broadcasts, and keeps the latest playlist in a static field
 * that callers and later requests share. onHandleIntent dispatches on the action: a load reads a
 * file through Playlist.PlaylistLoader and can reject it as stale, an expand rebuilds the current
 * playlist from string-array resources and can chain into a save, and a save writes the current
 * playlist to a private file. Each call to setStatus also commits the status to SharedPreferences,
 * so the static status helpers can report progress from other components. Cancel requests are
 * acted on in onStartCommand, ahead of the queue, by flagging the running loader or builder.
 */
package com.velvelix.music.wahyudev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio515272_PlaylistManager
        extends IntentService {
    private static final String ACTION_PREFIX = "com.velvelix.music.player.Audio515272.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String EXTRA_FILENAME = "com.velvelix.music.player.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECONDS = "com.velvelix.music.player.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String EXTRA_PLAYLIST_ID = "com.velvelix.music.player.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.velvelix.music.player.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.velvelix.music.player.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvelix.music.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvelix.music.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPAND = "com.velvelix.music.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_STATUS = "com.velvelix.music.player.PlaylistManager.extra.STATUS";
    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers in this process that
     * registered for these actions get them, and each one carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * The status is stored under STATUS_PREF_KEY as the enum name, which readStatus turns back
     * into the enum with valueOf.
     */
    private static final String STATUS_PREFS_NAME = "com.velvelix.music.exampleapp.Audio515272.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";
    /**
     * Load and expand replace this before broadcasting, so a receiver that calls
     * getCurrentPlaylist sees the new playlist; save and expand read it as their input.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; only onStartCommand assigns it, and only to true.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts report its name in
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the current load, or the writer of the current save, so that
     * onStartCommand and onDestroy can reach its state.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Audio515272_PlaylistManager() {
        super("Audio515272_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded through
     * this intent is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio515272_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECONDS, 0L);
        return loadIntent;
    }

    /**
     * Returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with the status left
     * unchanged when the loader reports cancellation or its ERROR state without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus failureStatus;
        this.playlistLoader = new Playlist.PlaylistLoader();
        try {
            // The time is read before load, so the playlist's age is measured from the moment the
            // request started.
            long now = System.currentTimeMillis();
            this.playlistLoader.load(this, filename);
            if (!this.playlistLoader.isCancelled()
                    && this.playlistLoader.state != Playlist.PlaylistLoader.LoaderState.ERROR) {
                long age = now - this.playlistLoader.timestamp;
                // With maxAgeMillis 86,400,000, a timestamp of 1,000 and now 90,000,000, the age
                // is 89,999,000, which is over the limit, so the result is STALE; a timestamp
                // later than now gives a negative age, which is also stale.
                if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Only a playlist that passes the age check is built, marked FRESH and handed to
                // AudioService; onHandleIntent sends the broadcast.
                Playlist loadedPlaylist = new Playlist(this.playlistLoader, this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(loadedPlaylist);
                playlist = loadedPlaylist;
            }
            return playlist;
        } catch (FileNotFoundException notFound) {
            failureStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException ioException) {
            ioException.printStackTrace();
            failureStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(failureStatus);
        return playlist;
    }

    /**
     * Static, so other components can query progress without a service instance; it returns
     * UNKNOWN until some status has been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains(STATUS_PREF_KEY))) {
            savedStatus = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return savedStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING. On success it
     * sets SAVED and broadcasts the filename; an IOException from opening, writing, flushing or
     * closing ends in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist to serialize it, and storing it in the field lets
            // onDestroy and onStartCommand see it.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            try {
                Playlist.PlaylistLoader writer = this.playlistLoader;
                // The writer state goes from RUNNING to DONE on success or to ERROR on a write
                // failure, and the failure is rethrown to the outer catch.
                writer.state = Playlist.PlaylistLoader.LoaderState.RUNNING;
                DataOutputStream outputStream = null;
                try {
                    // MODE_PRIVATE replaces any existing file.
                    outputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                    writer.save(outputStream);
                    writer.state = Playlist.PlaylistLoader.LoaderState.DONE;
                } catch (IOException writeException) {
                    writer.state = Playlist.PlaylistLoader.LoaderState.ERROR;
                    throw writeException;
                } finally {
                    // Flush and close run even after a write error, and close runs even when flush
                    // fails; an IOException from them also ends in ERROR_SAVING.
                    if (outputStream != null) {
                        try {
                            outputStream.flush();
                        } finally {
                            outputStream.close();
                        }
                    }
                }
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(savedIntent);
                return;
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the new status is already stored before any broadcast sent
     * after this call, and readStatus callers reacting to that broadcast read the same value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences preferences = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which step failed; the filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so they answer from
     * any component, even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus savedStatus = readStatus(wrapper);
        return savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus savedStatus = readStatus(wrapper);
        return savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader field holds the save writer, so its state is left alone and a
        // running save is not marked cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistLoader != null
                    && (this.playlistLoader.state == Playlist.PlaylistLoader.LoaderState.PENDING
                    || this.playlistLoader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The builder is cancelled only while PENDING or RUNNING; a finished build keeps its
        // result.
        if ((this.playlistExpander != null) && (this.playlistExpander.status == Playlist.PlaylistBuilder.Status.PENDING
                || this.playlistExpander.status == Playlist.PlaylistBuilder.Status.RUNNING)) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent the limit defaults to 86,400,000 ms, which is 24 hours;
            // createLoadIntent always sets it to 0.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECONDS, 86400000L);
            // The status goes to LOADING first, so readers briefly see LOADING even for a request
            // rejected here.
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // This check runs after loadPlaylist and replaces whatever status it set, so a cancel
            // during the read yields CANCELLED_LOADING and no loaded broadcast.
            if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Assigned before sending, so receivers of PLAYLIST_LOADED already find the new
                // playlist through getCurrentPlaylist.
                currentPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
                return;
            }
            // Reached when loadPlaylist returned null; EXTRA_STATUS then holds STALE, NOT_FOUND,
            // ERROR_LOADING, or LOADING when the loader stopped without throwing.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
        }
        if (ACTION_EXPAND.equals(action)) {
            Playlist sourcePlaylist;

            setStatus(PlaylistStatus.EXPANDING);
            // An expand needs a playlist already set by an earlier load, expand or
            // setCurrentPlaylist; without one it fails at once.
            sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = sourcePlaylist.id;
            // A missing resource-id extra arrives as 0.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveRequested = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);
            // A save is chained only when one is requested and the filename is not empty; a null
            // filename still passes here, and savePlaylist then reports ERROR_SAVING.
            boolean filenameEmpty = "".equals(filename);
            boolean saveAfterExpanding = false;
            if (!filenameEmpty) {
                saveAfterExpanding = saveRequested;
            }
            Playlist expandedPlaylist;
            // Checked before any resources are read, so a cancel that arrived earlier stops the
            // expand before it does any work.
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            }
            Resources resources = getResources();
            if (resources == null) {
                expandedPlaylist = null;
            } else {
                this.playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Copying the source's track index, repeat and shuffle modes and playback position
                // lets the expanded playlist carry on the source's playback state.
                this.playlistExpander.currentTrackIndex = sourcePlaylist.currentTrackIndex;
                this.playlistExpander.repeatMode = sourcePlaylist.repeatMode;
                this.playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
                this.playlistExpander.playbackPosition = sourcePlaylist.playbackPosition;
                expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
            }
            // A cancel from onStartCommand during the build wins over any result, and the expanded
            // playlist is dropped.
            if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(sourcePlaylist);
                Intent expandedIntent = new Intent();
                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expandedPlaylist;
                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                this.broadcastManager.sendBroadcast(expandedIntent);
                // The save runs after the EXPANDED broadcast, so receivers see EXPANDED before
                // SAVING and then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
                return;
            }
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
        }
        if (ACTION_SAVE.equals(action)) {
            // SAVING is set here and again inside savePlaylist when its inputs are valid; invalid
            // inputs move it straight to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
        }
        if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before super queues the intent, so a cancel takes
        // effect while onHandleIntent is still busy with an earlier request.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or builder
                // still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
