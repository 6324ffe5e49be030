/*
 * Keeps the in-memory map of cached audio items for the current cache file and drives the helper
 * services that download, save, load and update it. Callers ask for work through onStartCommand
 * actions or the direct methods; startDownload hands a key to FileDownloader, counts it in
 * activeDownloads and keeps the service in the foreground meanwhile. The four receivers take the
 * helpers' local broadcasts, update item states in the live map and rebroadcast results under
 * AudioCache actions; when the last counted download ends they save pending changes and leave the
 * foreground. Saving and loading pass maps by file name through the static cacheMaps registry,
 * while savingFile, loadingFile and pendingLoadFile stop a second save or load of the same name
 * from starting while the first is unanswered.
 */
package com.velvelix.music.wahyudev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onBind hands in-process clients a LocalBinder around this instance, and the same object also
 * serves started-service actions through onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Wall-clock time of the latest status change, saved position or merge; hasPendingChanges
     * compares it with lastSaveTime to decide whether a save is due.
     */
    private long lastChangeTime;
    /**
     * When the saver reports SAVED for savingFile, this takes savingTime.
     */
    private long lastSaveTime;
    /**
     * When the save of savingFile was requested. Changes after it are not yet saved.
     */
    private long savingTime;
    /**
     * Name of the file whose save is unanswered, or empty; startSaver refuses a second save of
     * this name, and the saver receiver reacts only to replies for it.
     */
    private String savingFile;
    /**
     * Name of the file whose load is unanswered, or empty; loadFile skips a repeat request for it,
     * and the loader receiver clears it on a matching reply.
     */
    private String loadingFile;

    /**
     * Name of the cache file the live map belongs to, empty when none is open; downloads are
     * tagged with it so their results can be matched back to this file.
     */
    String currentFile = "";

    // Receivers
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver is created and registered in onCreate and unregistered and nulled in
     * onDestroy, so a null field means that receiver is not registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Static registry shared across instances and read by the saver through getCacheMap, created
     * on first put; as a ConcurrentHashMap it rejects null keys and values, which is why
     * putCacheMap removes instead of storing null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Set in onCreate; PROGRESS events update the download notification through it.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and then reused, so settings from one build carry
     * into the next.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * A load to start once the running save answers; the saver receiver starts and clears it on
     * SAVED, CANCELLED or ERROR, and loadFile clears it when it starts that same name itself.
     */
    private String pendingLoadFile = "";

    /**
     * Downloads handed on and not yet finished; the service stays in the foreground while this is
     * above zero, and it is clamped back to zero if a result would take it below.
     */
    private int activeDownloads;

    /**
     * Turns a map's delete result into a DELETED broadcast or an ERROR one; maps created or
     * adopted by this service get this listener.
     */
    private AudioCacheMap.CacheListener cacheListener = new AudioCacheMap.CacheListener()
    {
        @Override
        public final void onDeleteResult(String keyUri, String cachePath, boolean isDeleted)
        {
            if (isDeleted)
            {
                broadcastDeleted(keyUri, cachePath);
                return;
            }

            // The error carries the key in FILE and a message built from the unable_to_delete_file
            // string with the cache path filled in.
            broadcastFileError(keyUri, getString(R.string.unable_to_delete_file, cachePath));
        }
    };

    /**
     * The live map for currentFile. It starts without a status listener; onCreate attaches
     * cacheStatusBroadcaster, and switchToFile or a merge load may swap in a registered map.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheListener);

    /**
     * Local broadcast manager, set in onCreate; every broadcast and receiver in this service goes
     * through it, so the broadcast methods need onCreate to have run first.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Attached to the live map as its status listener; each change stamps lastChangeTime so
     * hasPendingChanges turns true, sends STATUS_CHANGE with the state's enum name and the key,
     * then forwards the event to statusListener if one is set.
     */
    private AudioCacheApi.StatusListener cacheStatusBroadcaster = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String keyUri, CacheItem.CacheState state)
        {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            String action = "com.velvelix.music.app.AudioCache.broadcast.STATUS_CHANGE"; //$NON-NLS-1$
            intent.setAction(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            String extra = "com.velvelix.music.app.extra.STATUS"; //$NON-NLS-1$
            intent.putExtra(extra, state.name());
            extra = "com.velvelix.music.app.extra.FILE"; //$NON-NLS-1$
            intent.putExtra(extra, keyUri);

            broadcastManager.sendBroadcast(intent);

            // The direct listener receives the same key and state right after the broadcast is
            // queued.
            if (statusListener != null)
                statusListener.onStatusChanged(keyUri, state);
        }
    };

    /**
     * Registers a map under a file name, or unregisters it when the map is null. A null or empty
     * name is ignored, so nothing ever lives under the empty name; for example
     * putCacheMap("a.cache", null) removes the a.cache entry.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap)
    {
        if (fileName == null)
            return;

        if (fileName.length() > 0)
        {
            // Created on first use; getCacheMap treats a null registry as empty.
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();

            // A null map cannot be stored in a ConcurrentHashMap, so it means remove.
            if (cacheMap != null)
                cacheMaps.put(fileName, cacheMap);
            else
                cacheMaps.remove(fileName);
        }
    }

    /**
     * Reads the mark that markNotFound writes into this class's private preferences under
     * notfound_ plus the name; an unmarked or empty name gives false. fileName must not be null,
     * because length() is called on it directly.
     */
    static boolean wasNotFound(Context context, String fileName)
    {
        if (fileName.length() > 0)
        {
            SharedPreferences settings = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (settings != null)
            {
                String key = "notfound_" + fileName; //$NON-NLS-1$
                return settings.getBoolean(key, false);
            }
        }

        return false;
    }

    /**
     * Saves the live map under currentFile only when hasPendingChanges is true; startSaver still
     * ignores an empty currentFile or a save of that name already running. It runs when the last
     * counted download ends and in onDestroy.
     */
    private void saveIfChanged()
    {
        if (hasPendingChanges())
        {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Registers the map under fileName, records the request in savingFile and savingTime, and
     * starts AudioCacheSaver with the name alone, so the saver must read the map back through
     * getCacheMap.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap)
    {
        if (fileName == null || fileName.length() == 0 || cacheMap == null)
            return;

        // A save of this name is still unanswered, so this request is dropped; its changes stay
        // dirty because lastSaveTime advances only to the first request's savingTime on SAVED.
        if (fileName.equals(savingFile))
            return;

        Intent saveIntent = new Intent(this, AudioCacheSaver.class);

        // Save the map to memory so saver can access it.
        putCacheMap(fileName, cacheMap);

        String fileNameExtra = "com.velvelix.music.app.extra.FILENAME"; //$NON-NLS-1$
        saveIntent.putExtra(fileNameExtra, fileName);

        // Set before the saver starts so the receiver can match its reply by name; savingTime
        // becomes lastSaveTime only when SAVED arrives.
        savingFile = fileName;
        savingTime = System.currentTimeMillis();

        // On Android 8 and later a service started this way must call startForeground soon after
        // it starts.
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * Looks a map up by name; null for a null or empty name, an empty registry or an unknown name.
     * switchToFile and the merge path use a null result to decide what to do.
     */
    public static AudioCacheMap getCacheMap(String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            if (cacheMaps != null)
                return cacheMaps.get(fileName);
        }

        return null;
    }

    /**
     * The channel with this id is created in onCreate on Android 8 and later; the download
     * notification is posted on it.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Returns the one shared builder for the ongoing download notification; callers set content
     * text and progress on it before each build, so a progress bar set earlier is still there when
     * startDownload only resets the text.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        return notificationBuilder;
    }

    /**
     * Keys with a download in flight, or null when there are none; isPending reads it, and the
     * receivers remove a key on its result and null the set once it empties.
     */
    private Set<String> pendingDownloads;

    /**
     * Creates the set on demand; adding a key already present leaves a single entry.
     */
    private void addPendingDownload(String keyUri)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(keyUri);
    }

    /**
     * Generic ERROR broadcast with an empty FILE extra and no message, used when there is no key
     * or message to report.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        String action = "com.velvelix.music.app.AudioCache.broadcast.ERROR"; //$NON-NLS-1$
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        String extra = "com.velvelix.music.app.extra.FILE"; //$NON-NLS-1$
        intent.putExtra(extra, ""); //$NON-NLS-1$

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the live map under fileName without checking for changes; the same-name guard in
     * startSaver still applies.
     */
    final void requestSave(String fileName)
    {
        startSaver(fileName, cache);
    }

    /**
     * Passes a progress value for a key to the live map; the call does nothing once onDestroy has
     * cleared the map.
     */
    public final void setProgress(String keyUri, int progress)
    {
        if (cache != null)
            cache.setProgress(keyUri, progress);
    }

    /**
     * Tells listeners that the key's file is at cachePath, in the FROM_URI and TO_PATH extras.
     */
    final void broadcastDownloaded(String keyUri, String cachePath) {
        Intent intent = new Intent();
        String action = "com.velvelix.music.app.AudioCache.broadcast.DOWNLOADED"; //$NON-NLS-1$
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        String extra = "com.velvelix.music.app.extra.FROM_URI"; //$NON-NLS-1$
        intent.putExtra(extra, keyUri);
        extra = "com.velvelix.music.app.extra.TO_PATH"; //$NON-NLS-1$
        intent.putExtra(extra, cachePath);

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes fileName's map the live one. With no registered map it installs a fresh map with both
     * listeners, registers it and asks the loader to fill it; otherwise it adopts the registered
     * map and, with mergeChanges, first merges the old live map into it. currentFile changes in
     * both cases, even when the load has only been requested.
     */
    final void switchToFile(String fileName, boolean mergeChanges)
    {
        AudioCacheMap cacheMap = getCacheMap(fileName);
        if (cacheMap == null)
        {
            // The previous live map is dropped here without a merge; only the adopt branch can
            // merge.
            cache = new AudioCacheMap(cacheListener);
            cache.statusListener = cacheStatusBroadcaster;

            putCacheMap(fileName, cache);

            loadFile(fileName);
        }
        else
        {
            cacheMap.cacheListener = cacheListener;
            cacheMap.statusListener = cacheStatusBroadcaster;

            if (mergeChanges)
            {
                // Skips merging a map into itself, which happens when the registered map is
                // already the live one.
                if (cache != null && cacheMap != cache)
                    cacheMap.mergeFrom(cache);
            }

            cache = cacheMap;
        }

        currentFile = fileName;
    }

    /**
     * Reports a finished load by file name in the FILENAME extra.
     */
    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        String action = "com.velvelix.music.app.AudioCache.broadcast.LOADED"; //$NON-NLS-1$
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        String extra = "com.velvelix.music.app.extra.FILENAME"; //$NON-NLS-1$
        intent.putExtra(extra, fileName);

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader for fileName unless the name is null or empty or a load of it is
     * unanswered; loadingFile records the name so the loader receiver can match replies, and a
     * pendingLoadFile of the same name is cleared because this load covers it.
     */
    final void loadFile(String fileName)
    {
        if (fileName == null || fileName.length() == 0 || fileName.equals(loadingFile))
            return;

        Intent loadIntent = new Intent(this, AudioCacheLoader.class);

        String fileNameExtra = "com.velvelix.music.app.extra.FILENAME"; //$NON-NLS-1$
        loadIntent.putExtra(fileNameExtra, fileName);

        loadingFile = fileName;

        startService(loadIntent);

        if (fileName.equals(pendingLoadFile))
            pendingLoadFile = "";
    }

    /**
     * Reports a deleted file with its key and former cache path.
     */
    final void broadcastDeleted(String keyUri, String cachePath)
    {
        Intent intent = new Intent();
        String action = "com.velvelix.music.app.AudioCache.broadcast.DELETED"; //$NON-NLS-1$
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        String extra = "com.velvelix.music.app.extra.FROM_URI"; //$NON-NLS-1$
        intent.putExtra(extra, keyUri);
        extra = "com.velvelix.music.app.extra.TO_PATH"; //$NON-NLS-1$
        intent.putExtra(extra, cachePath);

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets a key's state on the live map; after onDestroy the null map makes this a no-op.
     */
    @Override
    public final void setItemStatus(String keyUri, CacheItem.CacheState state)
    {
        if (cache != null)
            cache.setState(keyUri, state);
    }

    /**
     * Sets a key's flag on the live map; a finished download sets it true and deleteCachedFile
     * sets it false.
     */
    @Override
    public final void setItemFlag(String keyUri, boolean flagValue)
    {
        if (cache != null)
            cache.setFlag(keyUri, flagValue);
    }

    /**
     * Reports a cancelled save or load by file name.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        String action = "com.velvelix.music.app.AudioCache.broadcast.CANCELLED"; //$NON-NLS-1$
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        String extra = "com.velvelix.music.app.extra.FILENAME"; //$NON-NLS-1$
        intent.putExtra(extra, fileName);

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR broadcast with a message in ERROR_MESSAGE and the key in FILE, unlike broadcastError,
     * whose FILE is empty.
     */
    final void broadcastFileError(String keyUri, String message)
    {
        Intent intent = new Intent();
        String action = "com.velvelix.music.app.AudioCache.broadcast.ERROR"; //$NON-NLS-1$
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        String extra = "com.velvelix.music.app.extra.ERROR_MESSAGE"; //$NON-NLS-1$
        intent.putExtra(extra, message);
        extra = "com.velvelix.music.app.extra.FILE"; //$NON-NLS-1$
        intent.putExtra(extra, keyUri);

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * With no live map the caller gets CacheItem.createEmpty() instead of null.
     */
    @Override
    public final CacheItem getItem(String keyUri) {
        if (cache != null)
            return cache.getItem(keyUri);

        return CacheItem.createEmpty();
    }

    /**
     * False when no map is live; otherwise the map decides.
     */
    @Override
    public final boolean hasItem(String keyUri) {
        if (cache != null)
            return cache.contains(keyUri);

        return false;
    }

    /**
     * False when no map is live; the map's own answer is returned otherwise, without checking the
     * file on disk.
     */
    @Override
    public final boolean isFileCached(String keyUri)
    {
        if (cache != null)
            return cache.isCached(keyUri);

        return false;
    }

    /**
     * Returns an empty path when no map is live; with a map its value is returned as is.
     */
    @Override
    public final String getLocalPath(String keyUri)
    {
        if (cache != null)
            return cache.getLocalPath(keyUri);

        return ""; //$NON-NLS-1$
    }

    /**
     * Null-tolerant membership test; a null set, which is how an empty set is kept, gives false.
     */
    final boolean isPending(String keyUri) {
        return pendingDownloads != null && keyUri != null && pendingDownloads.contains(keyUri);
    }

    /**
     * Plain download: no overwrite, no autoplay and no intent to fire on completion.
     */
    public final boolean downloadFile(String keyUri)
    {
        return startDownload(keyUri, false, false, null);
    }

    /**
     * Returns true when the key is already pending, is served from the cache, or was handed to the
     * downloader. It returns false for a missing map, an empty key, or when auto-download is off.
     * The service enters the foreground and the counter goes up only for a download it hands on.
     */
    public final boolean startDownload(String keyUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // A key already in flight counts as success without a second download or another increment
        // of activeDownloads.
        if (isPending(keyUri))
            return true;

        if (cache == null || keyUri == null || keyUri.length() == 0)
            return false;

        if (!overwrite) {
            // If not specifying overwrite, try to use existing download.

            if (cache.isCached(keyUri))
            {
                // Verify file exists.

                String localPath = cache.getLocalPath(keyUri);
                // The stored path is checked on disk; a cached item whose file is gone falls
                // through to a fresh download.
                File file = new File(localPath);

                if (file.exists())
                {
                    // Use existing file.

                    cache.setState(keyUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    String action = "com.velvelix.music.app.AudioCache.broadcast.ALREADY_IN_CACHE"; //$NON-NLS-1$
                    intent.setAction(action);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    String extra = "com.velvelix.music.app.extra.FROM_URI"; //$NON-NLS-1$
                    intent.putExtra(extra, keyUri);
                    extra = "com.velvelix.music.app.extra.TO_PATH"; //$NON-NLS-1$
                    intent.putExtra(extra, localPath);

                    this.broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
        }

        // Download requested file.

        if (AutoDownloadSettings.isEnabled())
        {
            // The notification starts with empty text; PROGRESS events later fill in the file name
            // and byte counts.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // Raised once per handed-on download; the receivers lower it once per matching result
            // and leave the foreground when it reaches zero.
            activeDownloads++;
            // Every download posts under the same notification id, so concurrent downloads share
            // one notification.
            startForeground(R.id.audio_download_notification, notification);

            cache.setState(keyUri, CacheItem.CacheState.QUEUED);

            // The cache directory is created before a path inside it is handed out; mkdirs simply
            // returns false when it already exists.
            File dir = new File(cache.getDirectory());
            dir.mkdirs();

            // A new local path is created and stored on the item before the intent is built, and
            // TO_PATH is then read back from the map.
            String outputFile = cache.createLocalPath(keyUri);
            cache.setLocalPath(keyUri, outputFile);

            Intent downloadIntent = new Intent(this, FileDownloader.class);

            String extra = "com.velvelix.music.app.extra.FROM_URI"; //$NON-NLS-1$
            downloadIntent.putExtra(extra, keyUri);
            extra = "com.velvelix.music.app.extra.TO_PATH"; //$NON-NLS-1$
            downloadIntent.putExtra(extra, cache.getLocalPath(keyUri));

            extra = "com.velvelix.music.app.extra.ACCEPT_HEADER"; //$NON-NLS-1$
            downloadIntent.putExtra(extra, "audio/*"); //$NON-NLS-1$

            extra = "com.velvelix.music.app.extra.AUTOPLAY"; //$NON-NLS-1$
            downloadIntent.putExtra(extra, autoplay);

            extra = "com.velvelix.music.app.extra.AUDIO_CACHE_FILENAME"; //$NON-NLS-1$
            // Tags the download with its cache file so FileDownloaderReceiver can tell a result
            // for the current file from one for a file switched away from since.
            downloadIntent.putExtra(extra, currentFile);

            // Request time in wall-clock milliseconds, sent along with the download.
            long timestamp = System.currentTimeMillis();
            extra = "com.velvelix.music.app.extra.TIMESTAMP"; //$NON-NLS-1$
            downloadIntent.putExtra(extra, timestamp);

            if (pendingIntent != null)
            {
                extra = "com.velvelix.music.app.extra.AUTOPLAY_INTENT"; //$NON-NLS-1$
                downloadIntent.putExtra(extra, pendingIntent);
            }

            // Always pass overwrite of false.

            extra = "com.velvelix.music.app.extra.OVERWRITE"; //$NON-NLS-1$
            // The overwrite argument only decides whether the cached copy above may be reused; the
            // downloader is sent false either way.
            downloadIntent.putExtra(extra, false);

            ArrayList<String> unacceptableTypes = new ArrayList<String>();
            unacceptableTypes.add("text/html"); //$NON-NLS-1$
            extra = "com.velvelix.music.app.extra.UNACCEPTABLE_MIME_TYPES"; //$NON-NLS-1$
            downloadIntent.putStringArrayListExtra(extra, unacceptableTypes);

            startService(downloadIntent);

            // Recorded after the start so a repeat request for this key returns early through
            // isPending.
            addPendingDownload(keyUri);

            return true;
        }

        // Auto-download is off: nothing is queued and the item's state is unchanged.
        return false;
    }

    /**
     * Deletes a key's cached file in the background and resets the item to unflagged and READY.
     * Returns false for an empty key, no live map, auto-download off or an uncached item, and true
     * otherwise, including when the stored path is empty and nothing changes.
     */
    public final boolean deleteCachedFile(final String keyUri)
    {
        if (cache == null || keyUri == null || keyUri.length() == 0 || !AutoDownloadSettings.isEnabled() || !cache.isCached(keyUri))
            return false;

        String localPath = cache.getLocalPath(keyUri);

        if (localPath != null && localPath.length() > 0)
        {
            File file = new File(localPath);

            if (file.exists())
            {
                // The result arrives later through this listener; only a confirmed delete clears
                // the flag and sends DELETED, while a failure leaves the item as it was and sends
                // ERROR.
                FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteListener()
                {
                    @Override
                    public void onDeleteFinished(final boolean isDeleted)
                    {
                        if (isDeleted)
                        {
                            cache.setFlag(keyUri, false);
                            cache.setState(keyUri, CacheItem.CacheState.READY);
                            broadcastDeleted(keyUri, localPath);
                        }
                        else
                        {
                            broadcastFileError(keyUri, getString(R.string.unable_to_delete_file, localPath));
                        }
                    }
                });

                deleter.execute(localPath);
                return true;
            }
            else
            {
                // The file is already gone, so the item is reset at once and no broadcast is sent.
                cache.setFlag(keyUri, false);
                cache.setState(keyUri, CacheItem.CacheState.READY);
            }
        }

        return true;
    }

    /**
     * Handles replies from AudioCacheUpdater, which this service starts for a download that
     * finished under another cache file. SAVED fires the autoplay intent and reports DOWNLOADED,
     * and any SAVED, CANCELLED or ERROR reply for a pending key ends that download's count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.velvelix.music.app.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                // The updater reports the key as KEY and the path as PATH, the extras this service
                // set when it started it.
                String keyUri = intent.getStringExtra("com.velvelix.music.app.extra.KEY");

                if (keyUri != null && keyUri.length() > 0)
                {
                    String cachePath = intent.getStringExtra("com.velvelix.music.app.extra.PATH");

                    boolean isAutoPlay = intent.getBooleanExtra("com.velvelix.music.app.extra.AUTOPLAY", false);
                    if (isAutoPlay == true)
                    {
                        // A cancelled PendingIntent is ignored and the rest of the handling goes
                        // on.
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.velvelix.music.app.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null)
                        {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // no clue what to do.
                            }
                        }
                    }

                    // Only a key still counted here lowers activeDownloads; an unknown key just
                    // gets the DOWNLOADED broadcast.
                    if (isPending(keyUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(keyUri);

                            // Drop empty sets.

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(keyUri, cachePath);

                        // Example: with two downloads counted, the first result takes the count to
                        // 1 and the service stays in the foreground; the second takes it to 0,
                        // which saves pending changes and ends the foreground state.
                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            // Passing true also removes the download notification.
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(keyUri, cachePath);
                }
            }
            else if ("com.velvelix.music.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // Same bookkeeping as SAVED, but with no broadcast and no autoplay.
                String keyUri = intent.getStringExtra("com.velvelix.music.app.extra.KEY");

                if (keyUri != null && keyUri.length() > 0)
                {
                    if (isPending(keyUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(keyUri);

                            // Drop empty sets.

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.velvelix.music.app.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // Updater errors are not rebroadcast; only the pending count is settled.
                String keyUri = intent.getStringExtra("com.velvelix.music.app.extra.KEY");

                if (keyUri != null && keyUri.length() > 0)
                {
                    if (isPending(keyUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(keyUri);

                            // Drop empty sets.

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles the downloader's events. An event counts for this service when its
     * AUDIO_CACHE_FILENAME tag matches currentFile or the live map holds the key; those update the
     * item's state and are rebroadcast. A DOWNLOADED event tagged with another file is also handed
     * to AudioCacheUpdater to write into that file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String sourceCacheName = intent.getStringExtra("com.velvelix.music.app.extra.AUDIO_CACHE_FILENAME");
            // False when the tag is missing or names another file, for example a late result
            // tagged a.cache after the service switched to b.cache.
            boolean isCurrent = sourceCacheName != null && sourceCacheName.equals(currentFile);

            if ("com.velvelix.music.app.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String keyUri = intent.getStringExtra("com.velvelix.music.app.extra.FROM_URI");
                if (keyUri != null && keyUri.length() > 0)
                {
                    // The live map may still hold the key after a switch, so that counts as well.
                    if (isCurrent || cache.contains(keyUri))
                    {
                        String toPath = intent.getStringExtra("com.velvelix.music.app.extra.TO_PATH");

                        // The key is also added to pendingDownloads; adding one already there
                        // changes nothing.
                        cache.setState(keyUri, CacheItem.CacheState.DOWNLOADING);

                        addPendingDownload(keyUri);

                        Intent mainIntent = new Intent();
                        String broadcastAction = "com.velvelix.music.app.AudioCache.broadcast.DOWNLOADING"; //$NON-NLS-1$
                        mainIntent.setAction(broadcastAction);
                        mainIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        String extra = "com.velvelix.music.app.extra.FROM_URI"; //$NON-NLS-1$
                        mainIntent.putExtra(extra, keyUri);
                        extra = "com.velvelix.music.app.extra.TO_PATH"; //$NON-NLS-1$
                        mainIntent.putExtra(extra, toPath);

                        broadcastManager.sendBroadcast(mainIntent);
                    }
                }
            }

            if ("com.velvelix.music.app.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String keyUri = intent.getStringExtra("com.velvelix.music.app.extra.FROM_URI");

                if (keyUri != null && keyUri.length() > 0)
                {
                    if (isCurrent || cache.contains(keyUri))
                    {
                        String toPath = intent.getStringExtra("com.velvelix.music.app.extra.TO_PATH");

                        // Flag and DOWNLOADED state are set before the broadcast, so listeners
                        // read the new state from the map.
                        cache.setFlag(keyUri, true);
                        cache.setState(keyUri, CacheItem.CacheState.DOWNLOADED);

                        boolean isAutoPlay = intent.getBooleanExtra("com.velvelix.music.app.extra.AUTOPLAY", false);
                        if (isAutoPlay == true)
                        {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.velvelix.music.app.extra.AUTOPLAY_INTENT");

                            if (pendingIntent != null)
                            {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // no clue what to do.
                                }
                            }
                        }

                        // Read before the key leaves the set below; after the removal isPending
                        // would be false.
                        boolean wasPending = isCurrent || isPending(keyUri);

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(keyUri);

                            // Drop empty sets.

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // DOWNLOADED goes out whether or not the key was counted here.
                        broadcastDownloaded(keyUri, toPath);

                        if (wasPending == true)
                        {
                            activeDownloads--;

                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A result for another file is sent on to the updater to write into that file;
                    // this also runs when the live map held the key and was updated above.
                    if (isCurrent == false)
                    {
                        // Delegate AudioCache update.

                        String toPath = intent.getStringExtra("com.velvelix.music.app.extra.TO_PATH");

                        // The file name, key and path must all be non-empty; otherwise the event
                        // is not passed on.
                        if (sourceCacheName != null && sourceCacheName.isEmpty() == false &&
                                keyUri != null && keyUri.isEmpty() == false &&
                                toPath != null && toPath.isEmpty() == false)
                        {
                            Intent updateIntent = new Intent("com.velvelix.music.app.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every extra of the downloader's event, including any AUTOPLAY
                            // and AUTOPLAY_INTENT, then sets the updater's own file name, KEY and
                            // PATH extras.
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.velvelix.music.app.extra.AUDIO_CACHE_FILENAME", sourceCacheName);
                            updateIntent.putExtra("com.velvelix.music.app.extra.KEY", keyUri);
                            updateIntent.putExtra("com.velvelix.music.app.extra.PATH", toPath);

                            // Its SAVED, CANCELLED or ERROR reply comes back to
                            // AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            else if ("com.velvelix.music.app.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String keyUri = intent.getStringExtra("com.velvelix.music.app.extra.FROM_URI");

                if (keyUri != null && keyUri.length() > 0)
                {
                    if (isCurrent || cache.contains(keyUri))
                    {
                        // Missing byte counts default to 0.
                        long bytesDownloaded = intent.getLongExtra("com.velvelix.music.app.extra.PROGRESS_BYTES", 0L);
                        long totalSize = intent.getLongExtra("com.velvelix.music.app.extra.TOTAL_BYTES", 0L);
                        String downloadingPath = intent.getStringExtra("com.velvelix.music.app.extra.TO_PATH");
                        String fileName = "";

                        if (downloadingPath != null)
                        {
                            // Shows only the last path segment: /data/cache/song.mp3 gives
                            // song.mp3, a backslash is tried only when there is no slash, and a
                            // path with neither is shown whole.
                            int fileNameStartIndex = downloadingPath.lastIndexOf('/');
                            if (fileNameStartIndex < 0)
                                fileNameStartIndex = downloadingPath.lastIndexOf('\\');

                            if (fileNameStartIndex >= 0)
                                fileName = downloadingPath.substring(fileNameStartIndex + 1);
                            else
                                fileName = downloadingPath;
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalSize, (int) bytesDownloaded, false)
                                .build();
                        // Posting under the startForeground id updates the one download
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            else if ("com.velvelix.music.app.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String keyUri = intent.getStringExtra("com.velvelix.music.app.extra.FROM_URI");

                if (keyUri != null && keyUri.length() > 0)
                {
                    if (isCurrent || cache.contains(keyUri))
                    {
                        // CANCELLED is set even when the key was not counted here.
                        cache.setState(keyUri, CacheItem.CacheState.CANCELLED);

                        // A result for the current file ends a counted download even if the key
                        // was never in the set.
                        if (isCurrent || isPending(keyUri))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(keyUri);

                                // Drop empty sets.

                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeDownloads--;

                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            else if ("com.velvelix.music.app.FileDownloader.broadcast.ERROR".equals(action))
            {
                String keyUri = intent.getStringExtra("com.velvelix.music.app.extra.FROM_URI");

                if (keyUri != null && keyUri.length() > 0)
                {
                    if (isCurrent || cache.contains(keyUri))
                    {
                        // The item is marked ERROR before any broadcast goes out.
                        cache.setState(keyUri, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.velvelix.music.app.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            // The downloader's message is sent in the FILE extra; without a
                            // message the generic error with an empty FILE goes out instead.
                            Intent broadcastIntent = new Intent();
                            String broadcastAction = "com.velvelix.music.app.AudioCache.broadcast.ERROR"; //$NON-NLS-1$
                            broadcastIntent.setAction(broadcastAction);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            String extra = "com.velvelix.music.app.extra.FILE"; //$NON-NLS-1$
                            broadcastIntent.putExtra(extra, errorMessage);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else
                            broadcastError();

                        if (isCurrent || isPending(keyUri))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(keyUri);

                                // Drop empty sets.

                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeDownloads--;

                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's reply for savingFile only; replies for other names are ignored. Each
     * matching reply clears savingFile, so a new save of that name can start, and starts any
     * deferred pendingLoadFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.velvelix.music.app.AudioCacheSaver.broadcast.SAVED".equals(action))
            {

                String fileName = intent.getStringExtra("com.velvelix.music.app.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFile))
                {
                    // Only a successful save stamps the save time, with the time it was requested,
                    // so changes made while it ran stay dirty. Cancelled or failed saves leave the
                    // cache dirty, so the next saveIfChanged tries again.
                    lastSaveTime = savingTime;

                    // Rebroadcast as AudioCache SAVED with the file name.
                    Intent mainIntent = new Intent();
                    String broadcastAction = "com.velvelix.music.app.AudioCache.broadcast.SAVED"; //$NON-NLS-1$
                    mainIntent.setAction(broadcastAction);
                    mainIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    String extra = "com.velvelix.music.app.extra.FILENAME"; //$NON-NLS-1$
                    mainIntent.putExtra(extra, fileName);

                    broadcastManager.sendBroadcast(mainIntent);

                    // Cleared so startSaver and closeCache stop treating this name as being saved.
                    savingFile = "";

                    if (pendingLoadFile != null && pendingLoadFile.length() > 0)
                    {
                        // loadFile clears pendingLoadFile itself when it starts that name; the
                        // clear below also covers a load it skipped because one was already
                        // running.
                        loadFile(pendingLoadFile);

                        pendingLoadFile = "";
                    }
                }
            }

            else if ("com.velvelix.music.app.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.velvelix.music.app.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFile))
                {
                    // Reported as AudioCache CANCELLED with the file name.
                    broadcastCancelled(fileName);

                    savingFile = "";

                    if (pendingLoadFile != null && pendingLoadFile.length() > 0)
                    {
                        loadFile(pendingLoadFile);

                        pendingLoadFile = "";
                    }
                }
            }

            else if ("com.velvelix.music.app.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.velvelix.music.app.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFile))
                {
                    // Failure is reported through the generic ERROR with an empty FILE extra.
                    broadcastError();

                    savingFile = "";

                    if (pendingLoadFile != null && pendingLoadFile.length() > 0)
                    {
                        loadFile(pendingLoadFile);

                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's replies. A plain LOADED for currentFile adopts the loaded map and
     * merges the live one into it; a MERGE_AND_DELETE load merges the live map into the map
     * registered under the loaded name, makes that the live map under currentFile, deletes the
     * source file and marks it not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.velvelix.music.app.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.velvelix.music.app.extra.FILENAME");

                if (fileName != null && fileName.length() > 0)
                {
                    // Check for MERGE_AND_DELETE and skip file switch on load.

                    boolean isMergeAndDelete = intent.getBooleanExtra("com.velvelix.music.app.extra.MERGE_AND_DELETE", false);

                    // Needs a name other than currentFile and a map registered under it; otherwise
                    // nothing happens and loadingFile stays set.
                    if (isMergeAndDelete == true)
                    {
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFile))
                        {
                            AudioCacheMap cacheMap = getCacheMap(fileName);

                            if (cacheMap != null)
                            {
                                // Merge changes.

                                cacheMap.cacheListener = cacheListener;
                                cacheMap.statusListener = cacheStatusBroadcaster;

                                if (cacheMap != cache)
                                {
                                   if (cache != null)
                                       cacheMap.mergeFrom(cache);
                                }

                                // The merged map becomes the live one and is registered under
                                // currentFile too, so the saver finds it by the current name; an
                                // empty currentFile is ignored by putCacheMap.
                                cache = cacheMap;
                                putCacheMap(currentFile, cache);

                                // Delete named input file.
                                final File file = getFileStreamPath(fileName);
                                // getFileStreamPath resolves the name in the app's private files
                                // directory.
                                final String filePath = file.getAbsolutePath();

                                if (file.exists())
                                {
                                    // The delete result is not used; the name is marked not found
                                    // below whatever the outcome.
                                    FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteListener()
                                    {
                                        @Override
                                        public void onDeleteFinished(final boolean isDeleted) {
                                        }
                                    });

                                    deleter.execute(filePath);
                                }

                                // From now on wasNotFound reports true for this name.
                                markNotFound(AudioCacheService.this, fileName);

                                if (cacheMaps != null)
                                {
                                    // The source map leaves the registry; its entries now live
                                    // under currentFile.
                                    cacheMaps.remove(fileName);
                                }

                                // Stamped so hasPendingChanges is true and the merged entries get
                                // saved.
                                lastChangeTime = System.currentTimeMillis();

                                broadcastLoaded(fileName);

                                // Returns after broadcasting LOADED with the source name.
                                return;
                            }
                        }

                    }

                    else if (fileName.equals(currentFile))
                    {
                        // Only a load of the current file is applied, and mergeChanges folds
                        // entries the live map gained while the load ran into the loaded map.
                        switchToFile(fileName, true);

                        if (fileName.equals(pendingLoadFile))
                            pendingLoadFile = "";

                        // Stamped so the merged state counts as unsaved.
                        lastChangeTime = System.currentTimeMillis();


                        broadcastLoaded(fileName);

                        // Cleared last, after switchToFile, so that if no map was registered its
                        // loadFile call sees this load as still running and skips it.
                        loadingFile = "";
                    }
                }
            }

            else if ("com.velvelix.music.app.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.velvelix.music.app.extra.FILENAME");

                // Only a cancel for the running load is reported.
                if (fileName != null && fileName.equals(loadingFile))
                {
                    broadcastCancelled(fileName);

                    loadingFile = "";
                }
            }

            else if ("com.velvelix.music.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("com.velvelix.music.app.extra.FILENAME");

                // Check for MERGE_AND_DELETE and skip file switch on load.

                boolean isMergeAndDelete = intent.getBooleanExtra("com.velvelix.music.app.extra.MERGE_AND_DELETE", false);

                // The source of a merge is missing: it is marked not found so wasNotFound answers
                // true, and loadingFile is left as it is.
                if (isMergeAndDelete == true)
                {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }

                // Just indicate it failed loading normally.

                if (fileName != null && fileName.equals(loadingFile))
                {
                    // A plain load that failed is reported through the generic ERROR, and
                    // loadingFile is freed for another try.
                    broadcastError();
                    loadingFile = "";
                }
            }

            else if ("com.velvelix.music.app.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.velvelix.music.app.extra.FILENAME");

                // Check for MERGE_AND_DELETE and skip file switch on load.

                boolean isMergeAndDelete = intent.getBooleanExtra("com.velvelix.music.app.extra.MERGE_AND_DELETE", false);

                if (isMergeAndDelete == true)
                {
                    // A failed merge load ends here with no broadcast and no not-found mark.
                    return;
                }

                if (fileName != null && fileName.equals(loadingFile))
                {
                    broadcastError();

                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Stores true under notfound_ plus the name in this class's private preferences; apply writes
     * to disk in the background, while wasNotFound sees the in-memory value at once. Null and
     * empty names are ignored.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            SharedPreferences settings = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    String key = "notfound_" + fileName; //$NON-NLS-1$
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The comparison is strict, so a change stamped in the same millisecond as the save request
     * counts as saved.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Optional direct listener called by cacheStatusBroadcaster after each STATUS_CHANGE
     * broadcast; while null, changes are only broadcast.
     */
    private AudioCacheApi.StatusListener statusListener;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder around this same instance, for in-process clients.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // Sets up the broadcast manager, the notification channel, the live map and the four
        // receivers; each receiver is registered only while its field is null.
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from Android 8 on; this one is low importance, hidden on the
        // lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A null map or the shared EMPTY map is replaced with a fresh one before the status
        // listener is attached below.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(cacheListener);

        // From here on, state changes in the live map are broadcast as STATUS_CHANGE.
        cache.statusListener = cacheStatusBroadcaster;

        if (downloaderReceiver == null)
        {
            // All five downloader actions with the default category go to one receiver.
            IntentFilter intentFilters = new IntentFilter("com.velvelix.music.app.FileDownloader.broadcast.DOWNLOADED");
            intentFilters.addAction("com.velvelix.music.app.FileDownloader.broadcast.DOWNLOADING");
            intentFilters.addAction("com.velvelix.music.app.FileDownloader.broadcast.PROGRESS");
            intentFilters.addAction("com.velvelix.music.app.FileDownloader.broadcast.CANCELLED");
            intentFilters.addAction("com.velvelix.music.app.FileDownloader.broadcast.ERROR");
            intentFilters.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, intentFilters);
        }

        if (saverReceiver == null)
        {
            IntentFilter intentFilters = new IntentFilter("com.velvelix.music.app.AudioCacheSaver.broadcast.SAVED");
            intentFilters.addAction("com.velvelix.music.app.AudioCacheSaver.broadcast.CANCELLED");
            intentFilters.addAction("com.velvelix.music.app.AudioCacheSaver.broadcast.ERROR");
            intentFilters.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, intentFilters);
            // A new instance starts with no save outstanding.
            savingFile = "";
        }

        if (loaderReceiver == null)
        {
            IntentFilter intentFilters = new IntentFilter("com.velvelix.music.app.AudioCacheLoader.broadcast.LOADED");
            intentFilters.addAction("com.velvelix.music.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilters.addAction("com.velvelix.music.app.AudioCacheLoader.broadcast.CANCELLED");
            intentFilters.addAction("com.velvelix.music.app.AudioCacheLoader.broadcast.ERROR");
            intentFilters.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, intentFilters);
            // Likewise, no load is outstanding yet.
            loadingFile = "";
        }

        if (updaterReceiver == null)
        {
            IntentFilter intentFilters = new IntentFilter("com.velvelix.music.app.AudioCacheUpdater.broadcast.SAVED");
            intentFilters.addAction("com.velvelix.music.app.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilters.addAction("com.velvelix.music.app.AudioCacheUpdater.broadcast.ERROR");
            intentFilters.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, intentFilters);
        }

    }

    @Override
    public void onDestroy() {
        // Unregisters every receiver and clears savingFile and loadingFile, then asks for a final
        // save if changes are pending and detaches the live map's listeners before dropping it.
        // Because savingFile is cleared first, the final save is not blocked by a save of
        // currentFile still running.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaver registers the map first, so the saver can still read it by name after cache
        // is nulled below.
        saveIfChanged();

        if (cache != null) {
            // The map may stay reachable through the static registry after the service is gone, so
            // both listeners are detached from it.
            cache.statusListener = null;
            cache.cacheListener = null;
        }

        // From here the item getters return their empty fallbacks.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent's action and returns START_NOT_STICKY for every action, so the
        // system does not restart a killed service to replay it. The intent and its action must be
        // non-null, as both are dereferenced directly; START and SET_ITEM do nothing beyond
        // starting the service.
        String action = intent.getAction();

        String START = "com.velvelix.music.app.AudioCache.action.START"; //$NON-NLS-1$
        if (action.equals(START))
        {
            return START_NOT_STICKY;
        }

        // SAVE_CACHE: Save the current cache, optionally only if changed since last save.

        String SAVE_CACHE = "com.velvelix.music.app.AudioCache.action.SAVE_CACHE"; //$NON-NLS-1$
        if (action.equals(SAVE_CACHE))
        {
            String fileName = intent.getStringExtra("com.velvelix.music.app.extra.FILENAME"); //$NON-NLS-1$

            // A missing or empty name falls back to currentFile; if that is empty as well,
            // startSaver ignores the request.
            if (fileName == null || fileName.length() == 0)
            {
                if (currentFile != null && currentFile.length() > 0)
                    fileName = currentFile;
            }

            boolean isOnlyIfChanged = intent.getBooleanExtra("com.velvelix.music.app.extra.ONLY_IF_CHANGED", false); //$NON-NLS-1$

            // Without ONLY_IF_CHANGED the save goes ahead even when nothing is pending.
            if (isOnlyIfChanged == false || hasPendingChanges())
            {
                requestSave(fileName);
            }

            return START_NOT_STICKY;
        }

        // LOAD_CACHE: Load a cache file.

        String LOAD_CACHE = "com.velvelix.music.app.AudioCache.action.LOAD_CACHE"; //$NON-NLS-1$
        if (action.equals(LOAD_CACHE))
        {
            String fileName = intent.getStringExtra("com.velvelix.music.app.extra.FILENAME"); //$NON-NLS-1$

            if (fileName == null || fileName.length() == 0)
            {
                if (currentFile != null && currentFile.length() > 0)
                    fileName = currentFile;
            }

            // Same fallback as for saving; loadFile ignores an empty name or one already loading,
            // and the loaded map is applied only if the name still equals currentFile when LOADED
            // arrives.
            loadFile(fileName);

            return START_NOT_STICKY;
        }

        String SET_ITEM = "com.velvelix.music.app.AudioCache.action.SET_ITEM"; //$NON-NLS-1$
        if (action.equals(SET_ITEM))
        {
            return START_NOT_STICKY;
        }

        String START_DOWNLOAD = "com.velvelix.music.app.AudioCache.action.DOWNLOAD"; //$NON-NLS-1$
        if (action.equals(START_DOWNLOAD))
        {
            String fromUri = intent.getStringExtra("com.velvelix.music.app.extra.FROM_URI"); //$NON-NLS-1$
            boolean isOverwrite = intent.getBooleanExtra("com.velvelix.music.app.extra.OVERWRITE", false);
            boolean isAutoPlay = intent.getBooleanExtra("com.velvelix.music.app.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.velvelix.music.app.extra.AUTOPLAY_INTENT"); //$NON-NLS-1$

            // The boolean result goes nowhere; callers learn the outcome from the broadcasts.
            startDownload(fromUri, isOverwrite, isAutoPlay, pendingIntent);

            return START_NOT_STICKY;
        }

        String DELETE = "com.velvelix.music.app.AudioCache.action.DELETE"; //$NON-NLS-1$
        if (action.equals(DELETE))
        {
            String fromUri = intent.getStringExtra("com.velvelix.music.app.extra.FROM_URI"); //$NON-NLS-1$
            // As with downloads, the result is not reported back.
            deleteCachedFile(fromUri);
            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind rather than onBind when clients bind
        // again.
        return true;
    }

    /**
     * The full path of a bare file name in the cache directory.
     */
    public final String getCachePath(String fileName)
    {
        // For example, song.mp3 becomes the static cache directory followed by /song.mp3.
        return AudioCacheMap.getDirectory() + "/" + fileName; //$NON-NLS-1$
    }

    /**
     * Drops the map registered for this name, unless a save of it is still unanswered, as the
     * saver reads the map by name. Closing the current file leaves currentFile empty.
     */
    final void closeCache(String name)
    {
        if (name != null && !name.equals(savingFile))
            putCacheMap(name, null);

        // Any other name leaves currentFile and the live map untouched.
        if (name != null && name.equals(currentFile))
            currentFile = "";
    }

    /**
     * Keeps a play position for the url in the current map. Like a status change, it marks the
     * cache changed, so saveIfChanged saves it.
     */
    public final void savePosition(String url, int ms)
    {
        if (cache != null && url != null)
        {
            // Ignored when the url is null or no map is live.
            cache.setPosition(url, ms);
            lastChangeTime = System.currentTimeMillis();
        }
    }

    /**
     * True while a load of that name is unanswered, whether this service or another caller
     * started it.
     */
    static boolean isLoaderRunning(AudioCacheService service, String name)
    {
        // A null service or a null name gives false without asking the loader.
        return service != null && name != null && (name.equals(service.loadingFile) || AudioCacheLoader.isPending(name));
    }

}
