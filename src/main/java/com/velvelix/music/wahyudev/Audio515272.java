/*
 * Shows a list of audio tracks and controls a bound player service and a bound download-cache
 * service from it. The list comes from four string-array resources, either built here or passed
 * through Audio515272_PlaylistManager, which expands, saves and reloads it as a JSON file and
 * reports back by local broadcast. Between onStart and onStop the screen binds both services and
 * registers receivers. The receivers update the title, seek bar, play/pause buttons and rows as
 * player state, playlist loading and cache records change. Player broadcasts only count when
 * isPlaylistActive says the service holds this same list. Shuffle and repeat modes are kept in
 * shared preferences and pushed to both lists, and each row's context menu offers track info,
 * ringtone, notification and alarm sounds, sharing, and cache and playback actions.
 */
package com.velvelix.music.wahyudev;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import com.velvelix.music.wahyudev.CacheItem.CacheState;

/**
 * Serves as the click listener for its own control buttons and as both row listeners handed to
 * TrackListAdapter. Its fields hold the views, bound services, receivers and pending-request state
 * that these callbacks share.
 */
public class Audio515272 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackMenuListener {

    /**
     * Text for the track-info dialog. The probe listeners or fillTrackInfo fill it,
     * onSaveInstanceState stores it and onCreate reads it back, so onPrepareDialog can fill the
     * dialog again after the activity is recreated.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's scroll view. It is read from the view on save only while
     * the dialog shows, reset to 0 whenever new info is filled, and applied by a posted scroll
     * once the description text is set.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched. It is set before the progress dialog is shown and read by
     * onPrepareDialog to pick a probe. It is cleared when a result arrives, when opening an asset
     * fails or when the progress dialog is cancelled, and it survives recreation as a parcelable
     * in the saved state.
     */
    AudioItem pendingItem;
    /**
     * The probe task currently running, of whichever kind onPrepareDialog chose. The progress
     * dialog's cancel listener and onDestroy cancel it.
     */
    DataSourceProbeTask trackInfoTask;

    /**
     * The last stream URL whose info probe gave no result or failed with a malformed or connection
     * error. isUrlChanged compares against it, so that URL is not probed again and gets empty
     * stream info instead. The field is volatile, so a write from any thread is seen by the next
     * read.
     */
    volatile String lastFailedUrl;

    /**
     * Resource id of the app name. It is -1 until onCreate looks it up, and is used for the
     * fallback share text.
     */
    int appNameRes = -1;

    /**
     * One helper for all instances; isParentReachable asks it.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();
    /**
     * The list this screen shows. onServiceConnected may swap it for the service's own object when
     * the two lists match, and PlaylistManagerReceiver replaces it with freshly loaded or expanded
     * lists.
     */
    private Playlist playlist;
    /**
     * Holds at most one reconciliation pass. refreshCacheStates cancels the previous pass before
     * starting another, and onStop cancels it and drops it.
     */
    private CacheRefreshTask cacheRefreshTask;
    private AudioCacheApi pendingTask;

    /**
     * The service broadcasts this action when its now-playing text changes. onStart registers for
     * it and AudioServiceReceiver turns it into a title update.
     */
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED =
            "com.velvelix.music.player.broadcast.NOW_PLAYING_TEXT_CHANGED";

    // Maximum age of a saved playlist before it is reloaded (one day)
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * The text last put in the title line by setTrackTitle, kept even when the view is not found.
     * It is compared with the no_track string to decide whether a stopped player's title gets
     * blanked, and it is saved and restored across recreation.
     */
    private String statusText;

    /**
     * onStart creates and registers each receiver with the local broadcast manager only while the
     * field is null. onStop unregisters it and sets the field back to null, so a receiver is never
     * registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Permission request codes. onRequestPermissionsResult maps each one back to a RingtoneManager
     * type, and pendingPermissionRequest holds the one in progress.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Activity-result code for the system write-settings screen. onActivityResult uses it to go on
     * to the storage-permission step.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int GROUP_ID_RINGTONE = 1;
    private static final int GROUP_ID_NOTIFICATION = 2;
    private static final int GROUP_ID_ALARM = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int TRACK_INFO_GROUP_ID = 6;
    private static final int GROUP_ID_PLAY_THEN_CACHE = 11;
    private static final int GROUP_ID_DOWNLOAD = 12;
    private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_ID_SELECT_TRACK = 14;
    private static final int GROUP_ID_PLAY_TRACK = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_RESTART = 18;
    private static final int GROUP_ID_DELETE = 19;

    /**
     * The ringtone request and row waiting on a permission step; -1 means none. Both are set
     * before any dialog or request and reset to -1 once the step completes or is refused. A result
     * that arrives later can then resume the right action for the right row.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused, so a new mode message replaces the text of the last one instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Cached view lookups. Code that uses them finds the view lazily with findViewById while the
     * field is null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * updateSeekBar finds this again on every call and onStop sets it to null, so every user
     * checks it for null.
     */
    private SeekBar seekBar;

    /**
     * Defaults until applyThemeColors replaces them. accentColor colours the playback controls,
     * time labels and active mode indicators; tintColor colours the mode indicators when their
     * mode is off.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * Toolbar swatch colour used as the controls' background. It is left unset when the swatch
     * arrives as -1.
     */
    private int swatchColor;

    /**
     * bindRequested is set as soon as bindService is called, and serviceBound when the connection
     * arrives. onStart binds only while both are false, and onStop unbinds when either is true and
     * then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The bound player. It is null before the connection arrives and after onDestroy.
     */
    private AudioService audioService;

    /**
     * True from a successful bindService in onStart until onStop unbinds. cacheService may still
     * be null before the connection arrives, so callers check it and otherwise start
     * AudioCacheService with an intent.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Set in onCreate, before onStart registers any receiver with it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Switches for the context-menu entries and the share toolbar action. They are checked both
     * when the menu is built and again when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * refreshSpinning marks a spinner request made while no refresh menu item existed yet.
     * needRefresh decides whether the refresh item stays in the options menu. playlistExpandable
     * says the list goes through the playlist manager. All three are saved across recreation.
     */
    private boolean refreshSpinning;
    private boolean needRefresh;
    private boolean playlistExpandable;

    /**
     * Set while the options menu has a refresh item, otherwise null. The spinner helpers use it.
     */
    private MenuItem refreshMenuItem;

    /**
     * True while the info dialog should show filled text. onPrepareDialog fills the views only in
     * that case, and the dialog's OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;

    /**
     * Inflated content of the info dialog, kept so onPrepareDialog and onSaveInstanceState can
     * reach its child views.
     */
    private View trackInfoView;

    /**
     * When set, onServiceConnected or refreshPlaylistView plays row 0 and then clears it. onCreate
     * clears it on every launch.
     */
    private boolean refreshOnResume;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;

    /**
     * Row to play once both the list and the service are ready. It comes from the launching
     * intent's AutoPlayTrack extra, with -1 meaning none, and whichever of onServiceConnected and
     * refreshPlaylistView reaches it first consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * Set up in onCreate. The receivers, onClick and playTrackAt call recyclerView.getAdapter()
     * without a null check, so they depend on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Created while the activity is constructed, so it posts to the main thread. The probe results
     * use it to touch dialogs from there.
     */
    private final Handler handler = new Handler();

    // Broadcast events

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Player broadcasts are ignored unless this screen's list is the one the service holds, so
         * another list's playback does not move these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.velvelix.music.player.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.velvelix.music.player.extra.STATE");
                intent.getIntExtra("com.velvelix.music.player.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown name, so the STATE extra must hold a
                // ServiceState constant name.
                AudioService.ServiceState state = AudioService.ServiceState.valueOf(stateName);
                switch (state) {

                    // A new track is starting. Its title is shown, the pause button appears, any
                    // paused blink stops and the position is reset to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;

                    case Playing: {
                        // updateSeekBar also sets the bar's maximum to the duration and posts the
                        // one-second progress updates while playing.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlink();
                    }
                    break;

                    case Paused: {
                        // The elapsed-time label blinks for as long as playback stays paused.
                        updatePlayPauseButtons(false);
                        startBlink();
                    }
                    break;

                    case Stopped: {
                        // onStop may have set seekBar to null, so it is looked up again before
                        // being reset.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // Title text other than no_track is blanked on stop, while a title that
                        // still reads no_track, or was never set, is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;

                    default:
                }

                // Rows show the playing state, so every row is redrawn after any state change,
                // including states the switch does not handle.
                RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.velvelix.music.player.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the bar's maximum, which updateSeekBar
                    // sets from getDuration, and TimeFormat turns it into the elapsed label.
                    int position = intent.getIntExtra("com.velvelix.music.player.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String text = intent.getStringExtra("com.velvelix.music.player.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. While the service is stopped and the title
                // already shows something other than no_track, the title is blanked instead of
                // showing the new text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.ServiceState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if ("com.velvelix.music.player.broadcast.ERROR".equals(action)) {
                // The error message replaces the title, and a missing message leaves the title
                // unchanged.
                String text = intent.getStringExtra("com.velvelix.music.player.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }

    }

    /**
     * Registered in onStart for the cache's STATUS_CHANGE, DELETED and LOADED broadcasts. Every
     * one of them redraws the rows.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * A cache record changed or the cache was loaded: the rows show cache states, so they are
         * redrawn. A loaded cache is first reconciled with the files on storage.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.velvelix.music.app.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                refreshCacheStates();
            }
            RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvelix.music.player.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.velvelix.music.player.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes over a list that the playlist manager has loaded or expanded, keeps the user's saved
     * shuffle and repeat modes, and drives the refresh spinner and the fallback to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.velvelix.music.player.Audio515272.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before playlist is replaced, because the comparison must use the old
                // list. The service's list is only swapped when it has none or holds this same
                // list.
                boolean swapping = false;

                if (audioService != null) {
                    Playlist other = audioService.getPlaylist();
                    if (other == null || other.isSameAs(playlist)) {
                        swapping = true;
                    }
                }

                // Modes come from preferences rather than from the loaded list, so the user's last
                // choice carries over onto the new list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the list over through a static holder; null means there is
                // nothing to take, and the current list stays.
                Playlist loadedList = Audio515272_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {

                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Moves the service onto the new list object and reselects the service's
                    // current track in it, where the two lists match.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIndicators();

                    // Asks the manager to save the list with the modes just applied.
                    savePlaylist();

                    if (swapping) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updateSeekBar();

                    // A paused player on this list starts the time blink again after the refresh.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.ServiceState.Paused) {
                        startBlink();
                    }
                }

            } else if ("com.velvelix.music.player.Audio515272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Loading produced no list, so it is built again from the resource arrays through
                // expansion, which reports back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.velvelix.music.player.Audio515272.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // The same takeover as PLAYLIST_LOADED, except that no save is asked for here,
                // because expandPlaylist already requests SAVE_AFTER_EXPANDING. The spinner is
                // hidden whether or not a list arrived.
                boolean swapping = false;
                if (audioService != null) {
                    Playlist other = audioService.getPlaylist();
                    if (other == null || other.isSameAs(playlist)) {
                        swapping = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedList = Audio515272_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIndicators();

                    if (swapping) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                hideRefreshSpinner();

            } else if ("com.velvelix.music.player.Audio515272.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.velvelix.music.player.Audio515272.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only an expansion error changes the screen, by ending the spinner. valueOf
                // throws if the STATUS extra is not a PlaylistStatus name.
                String statusString = intent.getStringExtra("com.velvelix.music.player.PlaylistManager.extra.STATUS");
                PlaylistStatus status = null;
                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);
                }
                if (status != null) {
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                    }
                }

            }
        }

    }

    // Async tasks

    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The activity whose list and services the pass reads. refreshCacheStates sets it before
         * execute, and doInBackground reads its fields off the main thread.
         */
        Audio515272 owner;

        /**
         * Brings each row's cache record in line with storage and, when the player is bound, with
         * playback. Cached flags are cleared for missing files, DOWNLOADED records are confirmed
         * or reset to NONE, queued items start when auto-download is on, and stale PLAYING or
         * STREAMING marks become STOPPED. The return value says whether any record changed.
         */
        @Override
        protected Boolean doInBackground(Void... v) {

            // With no list or no cache service there is nothing to check, and returning false
            // skips the redraw.
            if (owner.playlist == null || owner.cacheService == null) {
                return false;
            }

            String extState = Environment.getExternalStorageState();
            // Read-only storage still allows the file existence check. With no mounted storage at
            // all, every cached file counts as missing and loses its flag below.
            boolean haveExternal = Environment.MEDIA_MOUNTED.equals(extState)
                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals(extState);

            boolean autoDownload = AutoDownloadSettings.isEnabled();
            boolean changed = false;

            if (owner.audioService != null) {

                // sameList means the service holds the same list. Only then can a track here be the
                // one the service plays.
                boolean sameList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                // For a different list the empty item is used. Since sameList is false, no row is
                // treated as current below, so every PLAYING or STREAMING mark found becomes
                // STOPPED.
                AudioItem current = sameList ? owner.audioService.getCurrentItem() : AudioItem.empty();
                int trackCount = owner.playlist.size();

                for (int i = 0; i < trackCount; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = owner.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String url = item.url;
                    boolean currentTrack = false;
                    // A row is matched to the playing item by comparing AudioItem.baseUrl of both
                    // URLs, ignoring case. A null URL on either side means no match.
                    if (current != null && item.url != null && current.url != null) {
                        currentTrack = AudioItem.baseUrl(item.url).equalsIgnoreCase(
                                AudioItem.baseUrl(current.url));
                    }

                    // Rows with no cache record are skipped by the file checks, though the
                    // current-track marking further down can still set their status.
                    if (owner.cacheService.hasItem(url)) {
                        CacheItem cacheItem = owner.cacheService.getItem(url);
                        // A record flagged as cached must still have its file. A null or empty
                        // file name, unmounted storage or an absent file clears the flag.
                        if (cacheItem.cached) {
                            boolean fileCached = false;
                            if (haveExternal) {
                                fileCached =
                                    owner.cacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists();
                            }
                            if (!fileCached) {
                                owner.cacheService.setItemFlag(url, false);
                                changed = true;
                            }
                        } else {
                            // An unflagged record in state DOWNLOADED is settled either way: the
                            // flag is set when the file exists, and otherwise the state goes back
                            // to NONE. Both outcomes count as a change.
                            if (cacheItem.state == CacheState.DOWNLOADED) {
                                boolean fileCached = false;
                                if (haveExternal) {
                                    fileCached =
                                        owner.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists();
                                }
                                if (fileCached) {
                                    owner.cacheService.setItemFlag(url, true);
                                } else {

                                    // Not downloaded, so prevent cache from showing it as downloaded
                                    owner.cacheService.setItemStatus(url, CacheState.NONE);
                                }
                                changed = true;
                            }
                        }

                        // The state is read from the record fetched before the updates above, so
                        // this step sees the record as it was when the pass reached this row.
                        CacheState state = cacheItem.state;
                        // Queued rows start downloading only when auto-download is on and the item
                        // is downloadable and not a live stream.
                        if (autoDownload && state == CacheState.QUEUED) {
                            if (item.isDownloadable()) {
                                if (!item.type.isLiveStream()) {
                                    owner.cacheService.downloadFile(item.url);
                                }
                            }
                        } else {
                            // A PLAYING or STREAMING mark is stale unless the row is the current
                            // track of the list the service holds. Stale marks are reset to
                            // STOPPED.
                            if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                if (!sameList || !currentTrack) {
                                    // Playlist loaded is not that stored by available service
                                    owner.cacheService.setItemStatus(url, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                    }

                    // The current track's record is then set from the live player: STREAMING or
                    // PLAYING while it plays, PAUSED while it is paused. Any other player state
                    // leaves the record unchanged.
                    if (sameList) {
                        // We're tracking the current playlist with bound service
                        if (currentTrack) {

                            if (owner.audioService.isPlaying()) {
                                CacheState cacheState;
                                if (owner.audioService.isStreaming()) {
                                    cacheState = CacheState.STREAMING;
                                } else {
                                    cacheState = CacheState.PLAYING;
                                }
                                owner.cacheService.setItemStatus(url, cacheState);
                                changed = true;
                            } else if (owner.audioService.isPaused()) {
                                CacheState cacheState = CacheState.PAUSED;
                                owner.cacheService.setItemStatus(url, cacheState);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // With no player bound, only the file checks run, so playing marks and queued
                // downloads are left untouched.
                int trackCount = owner.playlist.size();
                for (int i = 0; i < trackCount; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = owner.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String url = item.url;
                    if (owner.cacheService.hasItem(url)) {
                        CacheItem cacheItem = owner.cacheService.getItem(url);
                        if (cacheItem.cached) {
                            boolean fileCached = false;
                            if (haveExternal) {
                                fileCached =
                                    owner.cacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists();
                            }
                            if (!fileCached) {
                                owner.cacheService.setItemFlag(url, false);
                                changed = true;
                            }
                        } else {

                            if (cacheItem.state == CacheState.DOWNLOADED) {
                                boolean fileCached = false;

                                if (haveExternal) {
                                    fileCached =
                                        owner.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists();
                                }

                                if (fileCached) {
                                    owner.cacheService.setItemFlag(url, true);
                                } else {

                                    // Not downloaded, so prevent cache from showing it as downloaded
                                    owner.cacheService.setItemStatus(url, CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;

        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Boolean changed) {

            // Runs on the main thread. A cancelled pass or a pass that changed nothing skips the
            // redraw, and a null recyclerView ends the method quietly.
            if (!isCancelled() && changed) {
                if (owner.recyclerView == null) {
                    return;
                }

                RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Ringtones

    private void requestStoragePermissionAndSet(int request, int trackIndex) {

        // The request and row are remembered first, because the permission result arrives later in
        // onRequestPermissionsResult, which reads pendingTrackIndex.
        pendingPermissionRequest = request;
        pendingTrackIndex = trackIndex;

        // Without write-storage permission, either a rationale dialog is shown first, when the
        // platform says one is due, or the permission is requested at once with the request code
        // as its id.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only OK goes on to request the permission, using the remembered
                            // code. Cancel, any other button value and dismissing the dialog all
                            // drop the pending request.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:

                                    ActivityCompat.requestPermissions(Audio515272.this,
                                        new String[] {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, pendingPermissionRequest);

                                    break;

                                default:
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;

                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, request);
            }
        } else {
            // The permission is already held, so no callback will come. The matching sound type is
            // set at once and the pending state is cleared here.
            switch (request) {
                case REQUEST_SET_RINGTONE: {
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                case REQUEST_SET_NOTIFICATION_SOUND: {
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                case REQUEST_SET_ALARM_SOUND: {
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
                default:
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument. Dismissal
        // by back or an outside touch goes to cancelListener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(String message) {
        // Null or empty messages are ignored. The toast is created once with empty text and then
        // reused.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Player

    private int lastRotation = -1;

    private boolean isUrlChanged(String url) {
        // True for a non-null URL that differs from lastFailedUrl. After the probe for URL A
        // fails, asking about A again returns false and the probe is skipped, while URL B still
        // returns true; a null URL is never probed.
        return url != null && !url.equals(lastFailedUrl);
    }

    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        // Only fully mounted storage passes. Read-only or missing storage shows a long toast that
        // names the sound type.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        Playlist tempPlaylist = playlist;
        if (tempPlaylist != null) {
            AudioItem item = null;
            if (tempPlaylist.isValidIndex(trackIndex)) {
                item = tempPlaylist.getItem(trackIndex);
            }
            // Checks in order: the row exists, it is not a live stream, and a ringtone is only set
            // where a phone radio is reported. Each failure shows a long toast.
            if (item != null) {
                AudioItem.AudioItemType type = item.type;
                if (type.isLiveStream()) {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                } else {
                    // Notification and alarm sounds are allowed on any device, while a ringtone
                    // needs hasCellularRadio.
                    if (hasCellularRadio() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // The service receives the item, the list's asset folder and the
                        // RingtoneManager type, and reports back through the broadcasts that
                        // SetRingtoneReceiver is registered for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.velvelix.music.player.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.velvelix.music.player.SetRingtoneService.AUDIO_FOLDER",
                            tempPlaylist.folder);
                        intent.putExtra("com.velvelix.music.player.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

    }

    // User interface

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Once the base activity starts its delayed ad load, the content ad goes into its own
        // layout.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View v) {
        // A null view is ignored. Buttons are told apart by view id.
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            // Play hands this screen's list to the service and starts it at the list's current
            // row, or row 0 with no list, so pressing play makes this list the active one.
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;

                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int position = playlist != null ? playlist.getCurrentIndex() : 0;
                i.putExtra("com.velvelix.music.player.extra.TRACK_INDEX", position);
                i.putExtra("com.velvelix.music.player.extra.PLAYER_TYPE", 0);

                startService(i);
            }
        } else if (id == R.id.pause) {
            // Pause and stop act on whatever the service is playing, without checking that it is
            // this list.
            if (audioService != null) {

                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {

                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.prev) {
            // With this list active the service changes track. Otherwise only the highlighted row
            // moves and the rows are redrawn, and nothing plays.
            if (isPlaylistActive()) {

                Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    playlist.movePrevious();

                    RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio515272.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }

        } else if (id == R.id.next) {
            if (isPlaylistActive()) {

                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    // The move is marked MANUAL for the playlist's own advance rules, as a user
                    // step rather than the end of a track.
                    playlist.moveNext(Playlist.TrackAdvance.MANUAL);

                    RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio515272.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL counts as on,
            // and a toast names the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode each time.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
            }
        }
    }

    @Override
    public final void onTrackClick(int groupPosition) {
        // Negative positions are ignored; any other position goes to playTrackAt.
        if (groupPosition < 0) {
            return;
        }

        playTrackAt(groupPosition);
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Every entry uses the row position as its item id and an action as its group id, and
        // onContextItemSelected decodes both. A missing list or an invalid row adds nothing at
        // all.
        Playlist tempPlaylist = playlist;
        if (tempPlaylist != null) {
            if (tempPlaylist.isValidIndex(position)) {
                AudioItem item = tempPlaylist.getItem(position);
                // A row with no item gets the generic header plus the ringtone, sound and share
                // entries, but none of the info, cache or playback entries.
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(TRACK_INFO_GROUP_ID, position, 0,
                        R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs a phone radio, matching the check in
                // startSetRingtoneService.
                if (ringtoneEnabled && hasCellularRadio()) {
                    menu.add(GROUP_ID_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(GROUP_ID_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(GROUP_ID_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(GROUP_ID_SHARE, position, 0,
                        R.string.audio_context_menu_share);
                }

                // Cache and playback entries, each only where its handler in
                // onContextItemSelected acts.
                if (item != null) {
                    // A row with no cache record counts as NONE. cached asks the cache service
                    // whether the file really exists.
                    CacheState state = cacheService != null && cacheService.hasItem(item.url)
                            ? cacheService.getItem(item.url).state : CacheState.NONE;
                    boolean cached = cacheService != null && cacheService.isFileCached(item.url);
                    boolean loading = state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
                    // Play-then-cache and Download are offered only for a downloadable, non-live
                    // item that is neither cached, queued nor downloading. Cancel is offered only
                    // while it is queued or downloading.
                    if (item.isDownloadable() && !item.type.isLiveStream() && !cached && !loading) {
                        menu.add(GROUP_ID_PLAY_THEN_CACHE, position, 0,
                            R.string.audio_context_menu_play_then_cache);
                        menu.add(GROUP_ID_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    }
                    if (loading && cacheService != null) {
                        menu.add(GROUP_ID_CANCEL_DOWNLOAD, position, 0,
                            R.string.audio_context_menu_cancel_download);
                    }
                    menu.add(GROUP_ID_PLAY_TRACK, position, 0, R.string.audio_context_menu_play);
                    // current needs this list to be the service's list and this row its current
                    // index. isPlaylistActive also guarantees audioService is non-null for the two
                    // checks that follow.
                    boolean current = isPlaylistActive() && tempPlaylist.isCurrentIndex(position);
                    if (current && audioService.isPlaying()) {
                        menu.add(GROUP_ID_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (current && !audioService.isStopped()) {
                        menu.add(GROUP_ID_STOP, position, 0, R.string.audio_context_menu_stop);
                    }
                    // Restart appears for the current row, or for any row once the cache service
                    // can reset the saved position.
                    if (audioService != null && (current || cacheService != null)) {
                        menu.add(GROUP_ID_RESTART, position, 0, R.string.audio_context_menu_restart);
                    }
                    // Delete appears only when a cached file exists for the row.
                    if (cached) {
                        menu.add(GROUP_ID_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        // The item id carries the row position. Items whose id is -1 go to the superclass, as do
        // unknown groups in the default case.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            case TRACK_INFO_GROUP_ID:
                // The item is remembered and the progress dialog is shown; onPrepareDialog then
                // starts the probe for pendingItem.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        pendingItem = trackItem;

                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            case GROUP_ID_RINGTONE:
                // Without permission to write system settings, the settings screen is requested
                // first. Either path then runs the storage-permission step, which ends in
                // startSetRingtoneService.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(REQUEST_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsAndSet(REQUEST_SET_RINGTONE, position);
                    }
                }
                break;
            case GROUP_ID_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(REQUEST_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsAndSet(REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case GROUP_ID_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(REQUEST_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsAndSet(REQUEST_SET_ALARM_SOUND, position);
                    }
                }
                break;
            case GROUP_ID_SHARE:
                // The chosen row is shared as plain text through ACTION_SEND. An empty
                // describeTrack result falls back to listening_to with the app name, and a missing
                // list or item shows a toast instead.
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            String trackDescription = describeTrack(trackItem);
                            if (trackDescription.length() == 0) {
                                trackDescription =
                                    getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        } else {
                            Toast.makeText(
                                Audio515272.this,
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(Audio515272.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case GROUP_ID_PLAY_THEN_CACHE:
                // Builds a PLAY intent for the service carrying the row, list id, manager prefix
                // and title, plus a pending intent that reloads the saved JSON list. The intent is
                // wrapped in a pending service intent that goes with the download request, either
                // to the bound cache service or inside a DOWNLOAD intent with AUTOPLAY true.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Each pending intent gets its own code from RequestCodes.next(). Intents
                        // that differ only in extras, created with flags 0 under one code, would
                        // resolve to one existing pending intent that keeps the old extras.
                        int requestCode = RequestCodes.next();
                        Playlist tempPlaylist = playlist;
                        String title = trackItem.title;
                        Intent playIntent =
                            new Intent("com.velvelix.music.player.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.velvelix.music.player.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.velvelix.music.player.extra.PLAYER_TYPE", 0);
                        if (tempPlaylist != null) {
                            playIntent.putExtra(
                                "com.velvelix.music.player.extra.PLAYLIST_ID", tempPlaylist.id);
                        }
                        playIntent.putExtra(
                            "com.velvelix.music.player.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio515272_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.velvelix.music.player.extra.TITLE", title);
                        }
                        Intent loadPlaylist =
                            Audio515272_PlaylistManager.createLoadIntent(this,
                                "Audio515272_playlist.json");
                        playIntent.putExtra(
                            "com.velvelix.music.player.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadPlaylist,
                                0));

                        PendingIntent pendingService =
                            PendingIntent.getService(this, requestCode, playIntent,
                                0);
                        // If no pending intent could be made, nothing is downloaded and a toast
                        // reports that the audio service cannot be started.
                        if (pendingService != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(trackItem.url, false,
                                    true, pendingService);
                            } else {
                                intent =
                                    new Intent("com.velvelix.music.app.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvelix.music.app.extra.FROM_URI", trackItem.url);
                                intent.putExtra("com.velvelix.music.app.extra.AUTOPLAY", true);
                                intent.putExtra("com.velvelix.music.app.extra.AUTOPLAY_INTENT",
                                    pendingService);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(Audio515272.this,
                                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                            return true;
                        }
                    }
                }
                break;

            case GROUP_ID_DOWNLOAD:
                // The same eligibility checks as play-then-cache, but a plain download: the bound
                // service's downloadFile, or a DOWNLOAD intent with AUTOPLAY false.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(trackItem.url);
                        } else {
                            intent =
                                new Intent("com.velvelix.music.app.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velvelix.music.app.extra.FROM_URI", trackItem.url);
                            intent.putExtra("com.velvelix.music.app.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case GROUP_ID_CANCEL_DOWNLOAD:
                // Needs the bound cache service. The record is checked again, and only a queued or
                // downloading URL sends CANCEL to FileDownloader with the URL, the current time
                // and the cache's current file name.
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        AudioCacheService service = cacheService;
                        String url = trackItem.url;
                        if (service.cache != null && url != null && url.length() > 0) {
                            CacheState state = service.cache.getState(url);
                            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                                Intent cancel =
                                    new Intent("com.velvelix.music.app.FileDownloader.action.CANCEL",
                                        null, service.getApplicationContext(), FileDownloader.class);
                                cancel.putExtra("com.velvelix.music.app.extra.FROM_URI", url);
                                cancel.putExtra("com.velvelix.music.app.extra.TIMESTAMP",
                                    System.currentTimeMillis());
                                cancel.putExtra("com.velvelix.music.app.extra.AUDIO_CACHE_FILENAME",
                                    service.currentFile);
                                service.startService(cancel);
                            }
                        }
                    }
                }
                break;

            case GROUP_ID_DELETE:
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when no cache service is bound yet.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(trackItem.url);
                        } else {
                            intent =
                                new Intent("com.velvelix.music.app.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velvelix.music.app.extra.FROM_URI", trackItem.url);
                            startService(intent);
                        }
                    }
                }
                break;

            case GROUP_ID_SELECT_TRACK:
            case GROUP_ID_PLAY_TRACK:
                // Both groups play the chosen row through playTrackAt.
                playTrackAt(position);
                break;

            case GROUP_ID_PAUSE:
                // Acts only on the row the service currently has in this list. The error count is
                // reset and autoplay is turned off before the pause intent goes out; any other row
                // is consumed silently.
                if (audioService != null && playlist != null) {
                    boolean isCurrent = false;
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            isCurrent = true;
                        }
                    }

                    if (isCurrent) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        Intent pause =
                            new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pause);
                        break;
                    }
                }
                break;

            case GROUP_ID_STOP:
                // The same guard as pause, sending the service's stop action for the current row
                // only.
                if (audioService != null && playlist != null) {
                    boolean isCurrent = false;
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            isCurrent = true;
                        }
                    }

                    if (isCurrent) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        Intent stop =
                            new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stop);
                        break;
                    }
                }
                break;

            case GROUP_ID_RESTART:
                // For the current row the player seeks to 0 and the cache's saved position for the
                // URL is zeroed. For any other row only the saved position is zeroed, which needs
                // the cache service. The rows are redrawn when either happened.
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.savePosition(playlist.getUrl(position), 0);
                        }
                        updated = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.savePosition(playlist.getUrl(position), 0);
                            updated = true;
                        }
                    }

                    if (updated) {
                        RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share item always shows in the toolbar with its icon; otherwise it is
        // removed from the menu.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only while needRefresh is true. A spinner asked for before the
        // menu existed is shown now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                handled = true;
                // Prefers the player's loaded track: listening_to with its now-playing text,
                // unless that reads no_track, plus a space and the URL for remote items. Otherwise
                // it uses the list's current row through describeTrack, and as a last resort
                // listening_to with the app name.
                String shareText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText =
                        getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);

                break;

            case R.id.refresh:

                // The scroll position is saved first, because refreshPlaylistView scrolls back to
                // it from preferences once the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;

            case R.id.repeat_mode_off:

                // Repeat choices from the menu pass no message, so they change the mode without a
                // toast.
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.shuffle_mode_on:
                // handled stays false, so these items also reach the superclass after the mode is
                // set.
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent stopAudio =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopAudio);
                }
                break;

            case R.id.goto_current_track:

                // Scrolls to the current row, or shows a toast when there is no list or no current
                // index.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(Audio515272.this, R.string.no_current_track, Toast.LENGTH_LONG)
                            .show();
                }
                handled = true;
                break;

            default:
                break;

        }
        // Unhandled items, the shuffle items among them, go on to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    private void showRefreshSpinner() {
        // refreshSpinning stays true only when no menu item exists yet. onCreateOptionsMenu calls
        // back here once the item exists, which shows the spinner and clears the flag.
        refreshSpinning = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        }
    }

    private void hideRefreshSpinner() {
        // Removing the action view brings the plain refresh icon back. The pending flag is cleared
        // whether or not an item exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position is saved on every pause, so refreshPlaylistView can restore it
        // later.
        saveListPosition();

        // For rotation

        configChanging = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read each time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            // Binding with BIND_AUTO_CREATE creates the service if needed, and the bind intent
            // carries the START action and player type 0. bindRequested is set before the
            // connection arrives, so a second start does not bind again.
            bindRequested = true;

            // Ensure service is initializing
            Intent startIntent =
                new Intent("com.velvelix.music.player.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.velvelix.music.player.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only after broadcastManager exists, which onCreate guarantees,
        // and only while their fields are null.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velvelix.music.player.broadcast.STATE_CHANGED");
            intentFilter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction("com.velvelix.music.player.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.velvelix.music.player.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.velvelix.music.player.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velvelix.music.player.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.velvelix.music.player.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.velvelix.music.player.Audio515272.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.velvelix.music.player.Audio515272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.velvelix.music.player.Audio515272.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.velvelix.music.player.Audio515272.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.velvelix.music.player.Audio515272.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velvelix.music.app.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.velvelix.music.app.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.velvelix.music.app.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // The cache service is bound while this screen is started.
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind leaves it false and the next
            // onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
        }

        // Brings the controls up to date with whatever the service is doing, or resets them when
        // it is not bound yet.
        updateSeekBar();
    }

    /**
     * Reconciles the rows' cache records in the background, replacing a pass still running.
     */
    private void refreshCacheStates() {
        if (cacheRefreshTask != null) {
            // A cancelled pass stops at its next isCancelled check between rows, and AsyncTask
            // calls onCancelled instead of onPostExecute for it, so it never redraws.
            cacheRefreshTask.cancel(true);
        }
        cacheRefreshTask = new CacheRefreshTask();
        // owner must be set before execute, because doInBackground reads it at once.
        cacheRefreshTask.owner = this;
        cacheRefreshTask.execute();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding
        // it.
        if (playlistExpandable) {
            if (!Audio515272_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinds even when only a bind was requested and no connection has arrived, then clears
        // both flags so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Views looked up lazily are dropped, so later callbacks find them again.
        trackTitleView = null;
        seekBar = null;

        // Clears the spinner and any pending spinner request.
        hideRefreshSpinner();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored shuffle mode. Any mode other than
        // SEQUENTIAL checks the on entry.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu submenu = shuffleMode.getSubMenu();
            if (submenu != null) {
                MenuItem shuffle;
                shuffle =
                    submenu
                        .findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (shuffle != null) {
                    shuffle.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu submenu = repeatMode.getSubMenu();
            if (submenu != null) {
                MenuItem repeat;
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF, and any mode without its own case, checks repeat_mode_off.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                repeat = submenu.findItem(id);
                if (repeat != null) {
                    repeat.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no colour for either argument. The swatch becomes the controls' background, and
        // the text colour goes on to applyThemeColors.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(textColor);
    }

    private void applyThemeColors(int textColor) {
        // With a text colour of -1, the accent comes from the toolbar theme's text colour when a
        // theme is set; otherwise the current accent stays.
        if (textColor != -1) {
            accentColor = textColor;
        } else {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            // Pick a default color

            if (theme != 0) {
                textColor =
                    ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
                accentColor = textColor;
            }
        }
        // tintColor starts as the accent and, when a toolbar theme is set, becomes the theme's
        // dimmed version of it. Only the two mode indicators use tintColor here; the other
        // controls and both time labels get accentColor.
        tintColor = accentColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(this, theme), accentColor);
        }

        ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) this.findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }

        TextView time = (TextView) this.findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(accentColor);
        }

        // Colorize rewind

        ImageView prev = (ImageView) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Colorize fast forward

        ImageView next = (ImageView) this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Colorize shuffle indicator

        ImageView indicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Colorize repeat indicator

        indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Colorize total-time label

        time = (TextView) this.findViewById(R.id.time_total);
        if (time != null) {
            time.setTextColor(accentColor);
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a LocalBinder holding a reference to the service; audioService is
            // checked for null after this.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // If the player was left paused on this list, the time starts blinking straight away.
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.ServiceState.Paused) {
                startBlink();
            }

            // When the service already holds the same list, this screen adopts the service's
            // object so both share one current index and state. A missing or empty service list is
            // given this screen's list. A different non-empty list is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist otherList = audioService.getPlaylist();
                if (otherList != null && otherList.size() != 0) {
                    boolean matching = playlist.isSameAs(otherList);

                    if (matching) {
                        playlist = otherList;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(otherList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending autoplay row plays first and clears refreshOnResume as well; otherwise
                // refreshOnResume plays row 0.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshOnResume = false;
                } else if (refreshOnResume) {
                    playTrackAt(0);
                    refreshOnResume = false;
                }

            }

            // Runs whether or not a list exists, so the indicators show the stored modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a LocalBinder; the service it refers to is used straight away below.
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;

            AudioCacheService cache = cacheService;
            String cacheFile = "audio_cache.dat";
            if (cacheFile.length() > 0) {
                // Makes audio_cache.dat the cache service's current file. With no current name it
                // simply switches; with another file open, that file is saved and closed before
                // switching.
                if (cache.cache != null) {
                    if (!cacheFile.equals(cache.currentFile)) {
                        if (cache.currentFile == null || cache.currentFile.length() <= 0) {
                            cache.switchToFile(cacheFile, true);
                        } else {
                            // Save and close the previous cache before switching
                            cache.requestSave(cache.currentFile);
                            cache.closeCache(cache.currentFile);
                            cache.switchToFile(cacheFile, false);
                        }
                    }
                } else {
                    cache.switchToFile(cacheFile, false);
                }
            }

            AudioCacheService loaderCache = cacheService;
            String activityCacheFile = "Audio515272_cache.dat";
            // A cache file under this activity's own name goes to AudioCacheLoader with the
            // MERGE_AND_DELETE flag, unless a loader for it is already running or it is already
            // the current file.
            if (activityCacheFile.length() > 0
                    && !AudioCacheService.isLoaderRunning(loaderCache, activityCacheFile)
                    && !activityCacheFile.equals(loaderCache.currentFile)) {
                Intent intent = new Intent(loaderCache, AudioCacheLoader.class);
                intent.putExtra("com.velvelix.music.app.extra.FILENAME", activityCacheFile);
                intent.putExtra("com.velvelix.music.app.extra.MERGE_AND_DELETE", true);
                loaderCache.startService(intent);
            }

            // The rows can now be checked against the cache, because the cache service is
            // available.
            refreshCacheStates();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            // Runs on the main thread, posted through the seek bar. It does nothing once the
            // service or the seek bar is gone.
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int progress = audioService.getPosition();
            // A position of -1 is passed to the bar as it is, while the label shows 0:00.
            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormat.format(progress));
            } else {
                seekBar.setProgress(progress);
                setCurrentTimeText("0:00");
            }

            // It reposts itself every 1000 ms only while the player is playing, so the updates
            // stop by themselves on pause or stop.
            if (audioService.isPlaying()) {
                // Repeat progress update

                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    private boolean blinkVisible = false;

    /**
     * Each run flips the elapsed-time label; blinkVisible holds the visibility the next run
     * applies.
     */
    private DelayedRunner blinkTimer = new DelayedRunner(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startBlink() {
        if (blinkTimer != null) {
            DelayedRunner timer = blinkTimer;
            // The running flag keeps a second call from posting another toggle while one is
            // pending.
            if (!timer.running) {
                timer.handler.postDelayed(timer.runnable, timer.delayMillis);
                timer.running = true;
            }
        }
    }

    private void stopBlink() {
        // Removes any pending toggle, clears the running flag and leaves the label visible.
        if (blinkTimer != null && currentTimeView != null) {
            DelayedRunner timer = blinkTimer;
            timer.handler.removeCallbacks(timer.runnable);
            timer.running = false;

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updateSeekBar() {
        // When this list is active and a track is loaded, the bar's maximum becomes the duration,
        // the position and both time labels are set, and the one-second updater is posted while
        // playing. When the list is not active, everything resets to 0:00 and no_track and the
        // rows are redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlaylistActive()) {
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());
                // The now-playing text replaces the title only when no title view is cached yet or
                // nothing other than no_track is shown.
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String positionText;
                if (position != -1) {
                    seekBar.setProgress(position);
                    positionText = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(0);
                    positionText = "0:00";
                }
                setCurrentTimeText(positionText);
                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                // With no track loaded the bar is enabled but kept at zero, and the time labels
                // are left as they were.
                seekBar.setProgress(0);
            }
            // Only user drags seek, and only while this list is active. The elapsed label follows
            // the drag whenever the service is bound.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlaylistActive()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlink();
        RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when the view cannot be found, so later comparisons and the
        // saved state still see the text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // Update parts of main UI from within this class

    private void updatePlayPauseButtons(boolean enabled) {

        // The pause button shows only when the argument is true and this list is active, so
        // another list's playback shows play here.
        boolean playing = false;
        if (enabled && isPlaylistActive()) {
            playing = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator;

        indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            // SHUFFLE keeps the current image and colours it with accentColor. SEQUENTIAL and any
            // other mode reset the shuffle image and use tintColor.
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator;

        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            // ONE_TRACK uses the repeat-one image and OFF and ALL_TRACKS the plain one. OFF is
            // tinted with tintColor and the others with accentColor; the colorPrimary filter set
            // for ALL_TRACKS is replaced by the final accent filter.
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void requestWriteSettingsAndSet(int request, int trackIndex) {
        // The same pending bookkeeping as the storage step. OK opens the system screen for this
        // package's write-settings permission, and onActivityResult goes on from there.
        pendingPermissionRequest = request;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent =
                                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, Audio515272.REQUEST_WRITE_SETTINGS);
                            break;

                        default:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                    }
                }
            }, new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;

                }
            });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The permission is read again from canWriteSettings rather than from resultCode. If it
        // was granted and a request is still pending, the storage step follows.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        requestStoragePermissionAndSet(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
            // With no break, the write-settings case runs on into default, so the superclass also
            // receives that result.
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores everything onCreate reads back: the fetch in progress, the last failed URL, the
        // dialog text and scroll, the spinner and refresh flags, and the title text.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the dialog only while it shows; otherwise no offset is
        // saved and onCreate falls back to 0.
        if (showingTrackInfo) {
            View dialog = trackInfoView;
            if (dialog != null) {
                View scrollView = dialog.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When the screen comes back from the background, an expandable list follows the manager's
        // last status. An expanded list is expanded again, and a saved one is reloaded if it is no
        // older than PLAYLIST_MAX_AGE_MILLIS.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus state =
                Audio515272_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    private void loadPlaylist(long maxAgeInMillis) {
        // Asks the manager to load the JSON file, passing maxAgeInMillis as its age limit. The
        // outcome comes back to PlaylistManagerReceiver.
        Intent i =
            new Intent("com.velvelix.music.player.Audio515272.PlaylistManager.action.LOAD", null,
                this, Audio515272_PlaylistManager.class);
        i.putExtra("com.velvelix.music.player.PlaylistManager.extra.FILENAME", "Audio515272_playlist.json");
        i.putExtra("com.velvelix.music.player.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(i);
    }

    private boolean isPlaylistActive() {
        // Compares with isSameAs, so the service may hold a different object for the same list and
        // still count as active.
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        // The first fully visible row is saved, or 0 when none is fully visible.
        // refreshPlaylistView scrolls back to it.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            position = 0;
        }

        // Uses this activity's private preferences, separate from the named file that holds the
        // play modes. commit writes synchronously before the method returns.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putInt("listIndex", position);
            if (playlist != null) {

                editor.putString("playerState", playlist.state.name());

                editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
        }

    }

    private void savePlaylist() {
        Intent i =
            new Intent(
                "com.velvelix.music.player.Audio515272.PlaylistManager.action.SAVE", null,
                this, Audio515272_PlaylistManager.class);
        i.putExtra("com.velvelix.music.player.PlaylistManager.extra.FILENAME", "Audio515272_playlist.json");
        // The list reaches the manager through its static holder, not through the intent, so it is
        // set before the service starts.
        Audio515272_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    private void expandPlaylist() {
        Intent i =
            new Intent(
                "com.velvelix.music.player.Audio515272.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio515272_PlaylistManager.class);
        // Installs a new list that has only the id, expand mode, modes and manager class set, then
        // asks the manager to fill it from the four resource arrays and save it. The spinner shows
        // until PLAYLIST_EXPANDED or an expansion error arrives.
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
        b.id = "Audio515272/playlist_954372_714959_515272";
        b.expandMode = Playlist.ExpandMode.AUTOMATIC;
        b.shuffleMode = getShuffleMode();
        b.repeatMode = getRepeatMode();
        b.managerClassName = this.getClass().getName();
        Audio515272_PlaylistManager.setCurrentPlaylist(b.build());
        i.putExtra("com.velvelix.music.player.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio515272_track_files);
        i.putExtra("com.velvelix.music.player.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio515272_track_titles);
        i.putExtra("com.velvelix.music.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio515272_track_descriptions);
        i.putExtra("com.velvelix.music.player.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio515272_track_types);
        i.putExtra("com.velvelix.music.player.PlaylistManager.extra.FILENAME", "Audio515272_playlist.json");
        i.putExtra("com.velvelix.music.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        showRefreshSpinner();
    }

    // Hands the given playlist to the bound service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newList) {
        if (audioService == null || newList == null) {
            return;
        }
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            Playlist.checkState();
            Playlist current = playlist;
            // same is true when this screen's list is the service's list object or matches it
            // field by field. Only when they differ does the service's current item have to be
            // found again in the new list.
            boolean same = true;
            if (current != serviceList) {
                // instanceof is false only when current is null, which counts as different.
                if (current instanceof Playlist) {
                    if (!ObjectUtils.equal(serviceList.managerClassName, current.managerClassName)
                            || !ObjectUtils.equal(serviceList.id, current.id)
                            || !ObjectUtils.equal(serviceList.expandMode, current.expandMode)
                            || !ObjectUtils.equal(serviceList.folder, current.folder)
                            || !ObjectUtils.equal(serviceList.shuffleMode, current.shuffleMode)
                            || !ObjectUtils.equal(serviceList.name, current.name)
                            || !ObjectUtils.equal(serviceList.repeatMode, current.repeatMode)
                            || !ObjectUtils.equal(serviceList.timestamp, current.timestamp)
                            || !ObjectUtils.equal(serviceList.items, current.items)
                            || !ObjectUtils.equal(serviceList.shuffleOrder, current.shuffleOrder)) {
                        same = false;
                    }
                } else {
                    same = false;
                }
            }
            if (!same) {
                // A service playing a different list is left alone, and that list is not replaced.
                if (!serviceList.isSameAs(newList)) {
                    return;
                }
                int index = serviceList.getCurrentIndex();
                // The service list's current index is reused when it still points at the playing
                // item. Otherwise the item is searched in the new list, first by equals and then
                // by URL ignoring case. A track on row 3 that moved to row 5 in the new list ends
                // up selected at 5.
                if (index == -1 || !AudioItem.isSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    index = -1;
                    if (currentItem != null) {
                        if (newList.items != null) {
                            int size = newList.items.size();
                            for (int i = 0; i < size; i++) {
                                if (currentItem.equals(newList.items.get(i))) {
                                    index = i;
                                    break;
                                }
                            }
                        }
                        if (index == -1) {
                            String url = currentItem.url;
                            if (newList.items != null && url != null) {
                                int size = newList.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (url.equalsIgnoreCase(newList.items.get(i).url)) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // An index that could not be found, -1, leaves the new list's selection as it was.
                if (newList.isValidIndex(index)) {
                    newList.setCurrentIndex(index);
                }
            }
            // The new list takes the service's player state before it is handed over.
            newList.state = audioService.getState();
        }
        audioService.setPlaylist(newList);
        audioService.errorCount = 0;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void refreshPlaylistView() {
        // Does nothing before onCreate has set up the list view.
        if (recyclerView == null) {
            return;
        }

        // Starts a cache pass, creates the adapter on first use with this activity as both row
        // listeners, or gives the existing adapter the new list.
        refreshCacheStates();

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this,
                    playlist));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row saved by saveListPosition, or to row 0 if none was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {

            boolean sameList = false;
            // A pending autoplay row, or row 0 for refreshOnResume, plays only when the player is
            // stopped or paused on another list. Both flags are cleared either way, so the request
            // is used once.
            if (autoPlayTrack >= 0) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    sameList = true;
                }
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameList)) {
                    // If not playing current list but there's
                    // a need to auto-play, auto-play track
                    // from the list.
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshOnResume = false;
            } else if (refreshOnResume) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    sameList = true;
                }
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
                refreshOnResume = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {

        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            // valueOf either yields a constant or throws for an unknown stored name, so the
            // fallbacks below run only when no preferences object is returned. With nothing stored
            // the result is OFF.
            mode =
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            } else if (audioService != null) {
                return audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        // The mode goes to the service, the local list, the indicator and the named preferences.
        // The toast shows only for a non-empty message.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {

        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            // Stored under PLAYLIST_MODE, defaulting to SEQUENTIAL. As with repeat, the fallbacks
            // run only without a preferences object.
            mode =
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        // Turning shuffle on gives the local list a fresh order.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        // The service's list gets a copy of the local order when the sizes agree or the service
        // list is empty, so both follow the same order; otherwise it shuffles by itself. A local
        // order of 10 for a 10-item service list is copied, but one of 10 for 12 items is not.
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copied = false;
                if (playlist != null) {

                    if (playlist.shuffleOrder != null) {
                        if (serviceList.items == null || serviceList.items.size() == 0
                                || playlist.shuffleOrder.size() == serviceList.items.size()) {
                            serviceList.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                            copied = true;
                        }
                    }
                }
                if (!copied) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private SharedPreferences getPrefs() {
        // Modes live in this named private file, apart from the getPreferences file used for
        // scroll position and list state.
        return getSharedPreferences("com.velvelix.music.player.AudioActivity", Context.MODE_PRIVATE);
    }

    private void playTrackAt(int groupPosition) {

        AudioItem nextItem = null;
        Playlist tempPlaylist = playlist;
        if (tempPlaylist != null) {
            // The local current index moves even when nothing ends up playing.
            tempPlaylist.setCurrentIndex(groupPosition);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        // Plays only if the adapter's list has an item at the position and the service is bound.
        // The intent carries only the track index, after the service has been given this list.
        if (adapter != null && adapter.playlist != null) {
            nextItem = adapter.playlist.getItem(groupPosition);
        }

        if (nextItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoPlay(false);

                Intent playIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.velvelix.music.player.extra.TRACK_INDEX",
                    groupPosition);

                startService(playIntent);
                // Dropped so the next title update looks the view up again.
                trackTitleView = null;
                // If the connection flag is off, the play intent is also used to bind; otherwise
                // the controls are refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Below API level M there is no runtime grant for writing settings, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean hasCellularRadio() {
        boolean canUseCellular = true;
        // A phone radio is assumed when there is no TelephonyManager; only PHONE_TYPE_NONE counts
        // as none.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                canUseCellular = false;
            }
        }
        return canUseCellular;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must come before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio515272_activity_title);

        // The controls are inflated from a stub. Giving no inflated id means the inflated root
        // keeps the id from its own layout, so later lookups of music_controls find the layout.
        // The stub is hidden if inflation returns null.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With no inflated id, the inflated root keeps the id from its own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Local flag, true when an info dialog was showing or being fetched; it makes the saved
        // list load with a maximum age of 0 further down.
        boolean showingTrackInfo = false;

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton forwardButton = (ImageButton) findViewById(R.id.next);
        if (forwardButton != null) {
            forwardButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when rows change, since the
        // adapter content does not change its size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameRes == -1) {
            appNameRes =
                AppInfo.getAppNameRes(this);
        }

        // Restores what onSaveInstanceState stored, including the title text that is shown again
        // straight away.
        if (savedInstanceState != null) {
            this.showingTrackInfo = showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");

            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        refreshOnResume = false;

        // If the manager is neither loading nor expanding, the screen decides here. An expandable
        // list is loaded from the saved file, accepting up to a day old, or with a maximum age of
        // 0 while restoring an info dialog; anything else is built directly below.
        if (!Audio515272_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio515272/playlist_954372_714959_515272";
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audio515272_track_files);
                String[] titles = resources.getStringArray(R.array.Audio515272_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio515272_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio515272_track_types);
                builder.items = null;
                builder.status = Playlist.PlaylistBuilder.Status.RUNNING;
                // Items are built only when all four arrays exist and have equal lengths, each row
                // i taking files[i], titles[i], descriptions[i] and types[i]. Otherwise the list
                // has no items. valueOf throws for a type name that is not an AudioItemType.
                fill: {
                    if (files != null && titles != null && descriptions != null && types != null
                            && files.length == titles.length && files.length == descriptions.length
                            && files.length == types.length) {
                        builder.items = new ArrayList<>(files.length);
                        for (int i = 0; i < files.length; i++) {
                            if (builder.status == Playlist.PlaylistBuilder.Status.CANCELLED) {
                                // Breaking out of the labelled block skips the timestamp and the
                                // DONE status.
                                break fill;
                            }
                            AudioItem.AudioItemType type = AudioItem.AudioItemType.valueOf(types[i]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.url = files[i];
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = type;
                            builder.items.add(itemBuilder.build());
                        }
                    }
                    builder.timestamp = System.currentTimeMillis();
                    builder.status = Playlist.PlaylistBuilder.Status.DONE;
                }
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.managerClassName = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy, so its broadcast will deliver the list. The flags are worked
            // out afresh only on a first launch; after recreation the saved ones stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefresh = playlistExpandable;
            }
            if (Audio515272_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager =
            (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display =
            windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means the toolbar text colour is not known yet, so the toolbar theme supplies it.
        applyThemeColors(-1);
    }

    @Override
    protected void onDestroy() {
        // Stops a running info probe and drops the item and service references.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is answered by the shared helper for the material
        // style.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        int resId = R.string.Audio515272_activity_title;
        return getString(resId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Continues the remembered request for pendingTrackIndex when the first result is a grant;
        // a refusal or an empty result does nothing.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Pending state is cleared in every case, including codes passed on to the superclass.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Ids of the managed dialogs: DIALOG_TRACK_INFO shows the info, and DIALOG_GET_TRACK_INFO is
     * the progress dialog shown while it is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The info view is inflated when the managed dialog is created. Its text is filled in
            // onPrepareDialog each time the dialog is shown.
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clear any saved state
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Clear any saved state
                            showingTrackInfo = false;
                        }
                    }).create();
            }

            case DIALOG_GET_TRACK_INFO: {
                // An indeterminate progress dialog. Its cancel listener stops the probe and
                // removes the dialog, so the next showDialog builds it again.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio515272.this.trackInfoTask != null) {
                            Audio515272.this.trackInfoTask.cancel(true);
                            Audio515272.this.trackInfoTask = null;
                            Audio515272.this.pendingItem = null;
                            Audio515272.this.removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Views are filled only while showingTrackInfo is true. Each optional field shows its
            // heading, line and text when non-empty and hides all three otherwise.
            if (showingTrackInfo) {
                View infoView = trackInfoView;
                if (infoView != null) {
                    // Title

                    TextView textView = (TextView) infoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing or empty title shows the track_has_no_title string.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist

                    View header = infoView.findViewById(R.id.artist_heading);
                    View line = infoView.findViewById(R.id.artist_line);
                    textView = (TextView) infoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album

                    header = infoView.findViewById(R.id.album_heading);
                    line = infoView.findViewById(R.id.album_line);
                    textView = (TextView) infoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year

                    header = infoView.findViewById(R.id.year_heading);
                    line = infoView.findViewById(R.id.year_line);
                    textView = (TextView) infoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast Metadata

                    header = infoView.findViewById(R.id.shoutcast_heading);
                    line = infoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) infoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description

                    header = infoView.findViewById(R.id.description_heading);
                    line = infoView.findViewById(R.id.description_line);
                    textView = (TextView) infoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved offset is applied through a posted runnable, so the scroll
                            // runs after the new text has been laid out.
                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Picks the probe. Live streams use the stream-info task unless their URL last failed,
            // assets use AssetProbeTask on a descriptor opened from the list's folder, and other
            // items use PrepareTrackTask on the URL. With no pending item the dialog is removed
            // and a toast is shown.
            final AudioItem item = this.pendingItem;
            if (item != null) {

                if (item.type.isLiveStream()) {
                    if (isUrlChanged(item.url)) {
                        this.pendingItem = item;
                        ShoutcastInfoTask.Listener shoutcastListener = new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                // A null result records the URL as failed, so the next request for
                                // the same stream skips the probe.
                                if (info == null) {
                                    lastFailedUrl = item.url;
                                }
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onProbeError(String url, int errorCode) {
                                // Only malformed and connection errors record the URL in lastFailedUrl; any
                                // other probe error leaves it unchanged. The title is shown alone.
                                if (errorCode == ShoutcastInfoTask.ERROR_MALFORMED || errorCode == ShoutcastInfoTask.ERROR_CONNECTION) {
                                    lastFailedUrl = url;
                                }
                                showTrackInfo(item, null);
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] {item.url});
                        return;
                    }
                    // A URL that last failed is not probed again, so the dialog shows the item's
                    // title with empty stream info.
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                this.pendingItem = item;
                DataSourceProbeTask.Listener resultListener = new DataSourceProbeTask.Listener() {
                    @Override
                    public void onTrackInfo(String title, String album, String artist, String year) {
                        // The dialog fields are filled from the probe's result. A missing title,
                        // album, artist or year becomes an empty string, with an empty title
                        // falling back to the item's own title.
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album != null ? album : "";
                        trackInfoArtist = artist != null ? artist : "";
                        trackInfoYear = year != null ? year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };

                if (item.isAsset()) {
                    AssetProbeTask assetTask = new AssetProbeTask(resultListener);
                    this.trackInfoTask = assetTask;
                    try {
                        // The path is relative to the assets: folder "tracks" with item url
                        // "a.mp3" opens "tracks/a.mp3", and an empty or null folder uses the url
                        // alone.
                        String assetPath = item.url;
                        String folder = playlist.folder;
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }
                        assetTask.execute(new AssetFileDescriptor[] {this.getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                // Read the metadata from the remote file
                PrepareTrackTask urlTask = new PrepareTrackTask(resultListener);
                this.trackInfoTask = urlTask;
                urlTask.execute(new String[] {item.url});
                return;
            }
            // Posted through the handler so the dialog is removed after onPrepareDialog has
            // finished with it.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                        Toast.makeText(Audio515272.this, R.string.unable_to_get_track_info,
                            Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // May be called from a probe listener. The task state is cleared at once, while the dialog
        // swap runs on the main thread through handler.
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isUrlChanged(item.url);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        // No info, or the very ShoutcastInfo.empty() object compared by reference, gives the item
        // title alone. Otherwise the title is followed by a blank line and the song title when
        // there is one: item "Radio" with song "Tune" gives "Radio", a blank line, then "Tune".
        if (info == null || info == ShoutcastInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String endl = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + endl + endl
                    + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines, joined by the system line separator: online or offline status, current
            // and unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast = ""
                + getString(info.streamStatus != 0 ? R.string.metadata_status_online
                        : R.string.metadata_status_offline)
                + endl
                + getString(R.string.metadata_current_listeners, info.currentListeners,
                    info.uniqueListeners)
                + endl
                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                + endl
                + getString(R.string.metadata_max_listeners, info.maxListeners)
                + endl
                + getString(R.string.metadata_bitrate, info.bitrate);
        }
        // Stream items never carry artist, album or year, so those fields are cleared and the
        // dialog hides their rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        int resId = 0;
        // Only the three RingtoneManager types used here are accepted; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Example: title "Intro", album "Live", artist "Band" gives "Intro (Live, Band)", followed by
     * a space and the url for remote items. With no title, only the url is used. A non-empty result
     * is wrapped in the listening_to string; an empty one stays empty, so callers can fall back.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Present parts are joined with ", " in the order album, artist, year. Album
                // absent, artist "Band" and year "1999" give "Intro (Band, 1999)", and with none
                // of the three the title stays bare.
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                boolean remote = item.isRemote();
                if (remote) {

                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                trackDescription += title;
            } else {
                // With no title, the URL alone is used, and a missing URL leaves the description
                // empty.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    trackDescription += item.url;
                }
            }
        }
        if (trackDescription.length() == 0) {
            return trackDescription;
        }
        return getString(R.string.listening_to, trackDescription);
    }
}
