/*
 * Gives the track-info probe tasks their shared steps. readTrackInfo pulls four tags from a
 * retriever whose data source is already set, release frees it, and deliver turns the array into
 * one listener call. A subclass's result reaches deliver, where null means the probe failed and
 * the listener gets four nulls.
 */
package com.velvelix.music.wahyudev;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common base of the background tasks that look up a track's details for the track info
 * dialog. The screen keeps whichever one runs in one field so it can cancel it; a cancelled
 * task delivers nothing.
 */
public abstract class DataSourceProbeTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives a file's metadata on the main thread. A failed probe gives all nulls.
     */
    public interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    /**
     * Title, album, artist and year of a retriever whose data source is set.
     */
    static String[] readTrackInfo(MediaMetadataRetriever retriever) {
        // The array order is fixed: deliver reads index 0 as title, 1 as album, 2 as artist and 3
        // as year. Any tag the file lacks comes back as null.
        return new String[] {
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
        };
    }

    static void release(MediaMetadataRetriever retriever) {
        // A failure to release is printed and swallowed, so it never replaces the probe's result.
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the values from readTrackInfo to the listener; null (probe failed) gives all nulls.
     */
    static void deliver(Listener listener, String[] info) {
        if (info == null) {
            listener.onTrackInfo(null, null, null, null);
        } else {
            // Expects an array of at least four entries, as readTrackInfo returns.
            listener.onTrackInfo(info[0], info[1], info[2], info[3]);
        }
    }
}
