/*
 * Applies one finished download to a cache file on an IntentService worker. It works on the map
 * AudioCacheService has registered under that name if there is one, otherwise on the file's
 * contents or a new empty map. It sets the record's path, flag and state, writes the whole map
 * back, and broadcasts the result with every extra of the request. Like AudioCacheSaver, it holds
 * the shared notification in the foreground while it runs.
 */
package com.velvelix.music.wahyudev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles SET_DOWNLOADED: records a finished download (KEY, PATH) in the cache file
 * AUDIO_CACHE_FILENAME, which is not the current one, off the main thread: the item is marked cached and DOWNLOADED with that path and the
 * file is written back. It answers SAVED, CANCELLED or ERROR with the request's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT). It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.velvelix.music.app.extra."; //$NON-NLS-1$

    /** Set in onDestroy. An update not yet made then answers CANCELLED. */
    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater"); //$NON-NLS-1$
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses the same notification and id as AudioCacheSaver.
        startForeground(R.id.audio_download_notification, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String keyUri = intent.getStringExtra(EXTRA + "KEY");
        String result = "ERROR"; //$NON-NLS-1$

        if (stopped) {
            result = "CANCELLED"; //$NON-NLS-1$
        } else {
            try {
                // A map still registered for that name is newer than its file and would later be
                // saved over it, so it is the one updated. A file not written yet starts empty.
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
                if (cacheMap == null) {
                    try {
                        cacheMap = AudioCacheMap.readFile(this, fileName);
                    } catch (FileNotFoundException e) {
                        cacheMap = new AudioCacheMap(null);
                    }
                }

                // setLocalPath keeps only the file name; for example, a PATH ending in
                // "/audio_cache/x.mp3" stores "x.mp3".
                cacheMap.setLocalPath(keyUri, intent.getStringExtra(EXTRA + "PATH"));
                cacheMap.setFlag(keyUri, true);
                // Set last because setState is the step that tells a status listener, and by then
                // the path and cached flag are already in place.
                cacheMap.setState(keyUri, CacheItem.CacheState.DOWNLOADED);
                // A still-registered map is written as well, so the file holds the download at
                // once; a later save of that map writes the same record again.
                cacheMap.writeFile(this, fileName);
                result = "SAVED"; //$NON-NLS-1$
            } catch (IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        Intent answer = new Intent("com.velvelix.music.app.AudioCacheUpdater.broadcast." + result); //$NON-NLS-1$
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT come back
        // unchanged.
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        stopForeground(true);
        super.onDestroy();
    }
}
