/*
 * Persists registered cache maps on an IntentService worker. Each start enters the foreground with
 * the shared cache notification. Each queued request looks up the map by file name and writes it,
 * and the outcome goes out as a local broadcast whose action ends with the result. onDestroy
 * removes the notification and makes requests still unhandled answer CANCELLED.
 */
package com.velvelix.music.wahyudev;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService holds under FILENAME to the app's private file of that
 * name, off the main thread, and answers SAVED, CANCELLED or ERROR with FILENAME. It is started as
 * a foreground service, so it shows the cache notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

    private static final String FILENAME = "com.velvelix.music.app.extra.FILENAME"; //$NON-NLS-1$

    /** Set in onDestroy. A save not yet written then answers CANCELLED. */
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver"); //$NON-NLS-1$
    }

    /**
     * The notification shown by this service and AudioCacheUpdater, on the channel that
     * AudioCacheService creates.
     */
    static Notification createNotification(Context context) {
        // Ongoing, so the user cannot swipe the notification away while the service holds it.
        return new NotificationCompat.Builder(context, "audio_cache") //$NON-NLS-1$
                .setContentTitle(context.getString(R.string.saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Runs on the main thread for each start, which on Android O and later must enter the
     * foreground promptly.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated for every start with the same id, which updates the one notification rather
        // than adding another.
        startForeground(R.id.audio_download_notification, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        // Stays ERROR when no map is registered under the name or when the write throws.
        String result = "ERROR"; //$NON-NLS-1$

        // Checked before anything is written.
        if (stopped) {
            result = "CANCELLED"; //$NON-NLS-1$
        } else if (cacheMap != null) {
            try {
                cacheMap.writeFile(this, fileName);
                result = "SAVED"; //$NON-NLS-1$
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }

        Intent answer = new Intent("com.velvelix.music.app.AudioCacheSaver.broadcast." + result); //$NON-NLS-1$
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /**
     * Called once the queue is done, or when the service is stopped early.
     */
    @Override
    public void onDestroy() {
        stopped = true;
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }
}
