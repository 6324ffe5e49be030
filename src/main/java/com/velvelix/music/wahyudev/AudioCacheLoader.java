/*
 * Loads a saved cache map on an IntentService worker, one request at a time in arrival order.
 * onStartCommand marks the name pending on the main thread. onHandleIntent reads and registers the
 * map, unmarks the name and broadcasts the outcome locally. isPending reports whether a name lies
 * between request and answer, and onDestroy cancels what remains.
 */
package com.velvelix.music.wahyudev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads the app's private cache file named FILENAME off the main thread, registers the map with
 * AudioCacheService.putCacheMap, and answers LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with
 * FILENAME and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

    private static final String FILENAME = "com.velvelix.music.app.extra.FILENAME"; //$NON-NLS-1$
    private static final String MERGE_AND_DELETE = "com.velvelix.music.app.extra.MERGE_AND_DELETE"; //$NON-NLS-1$

    /** Names whose load was requested and not yet answered. */
    private static final Set<String> pendingNames = Collections.synchronizedSet(new HashSet<String>());

    /** Set in onDestroy. A load that finishes afterwards answers CANCELLED. */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader"); //$NON-NLS-1$
    }

    static boolean isPending(String fileName) {
        return pendingNames.contains(fileName);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Added before the request is queued, so isPending is true from the moment the start
        // arrives.
        pendingNames.add(intent.getStringExtra(FILENAME));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(FILENAME);
        String result;

        try {
            AudioCacheMap cacheMap = AudioCacheMap.readFile(this, fileName);
            // Checked after the read, so a service destroyed mid-read registers nothing.
            if (stopped) {
                result = "CANCELLED"; //$NON-NLS-1$
            } else {
                // Registered before the answer goes out, so the receiver finds it by name.
                AudioCacheService.putCacheMap(fileName, cacheMap);
                result = "LOADED"; //$NON-NLS-1$
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND"; //$NON-NLS-1$
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR"; //$NON-NLS-1$
        }

        // Removed before the broadcast, so a receiver that asks isPending already gets false.
        pendingNames.remove(fileName);

        // The outcome is the last part of the action; for example, a missing file gives an action
        // ending in .broadcast.FILE_NOT_FOUND.
        Intent answer = new Intent("com.velvelix.music.app.AudioCacheLoader.broadcast." + result); //$NON-NLS-1$
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(FILENAME, fileName);
        // Echoed from the request, and false when the request had none.
        answer.putExtra(MERGE_AND_DELETE, intent.getBooleanExtra(MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /**
     * Requests still queued are dropped with the service, so their names are no longer pending.
     */
    @Override
    public void onDestroy() {
        stopped = true;
        pendingNames.clear();
        super.onDestroy();
    }
}
