/*
 * Probes a track's metadata off the main thread: doInBackground points a MediaMetadataRetriever at
 * the first url and reads its info, and onPostExecute hands the result, or null on failure, on
 * through deliver.
 */
package com.velvelix.music.wahyudev;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a remote track from its url.
 */
public class PrepareTrackTask extends DataSourceProbeTask<String, String[]> {

    private final Listener listener;

    public PrepareTrackTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map form of setDataSource is the one that takes a network url; no extra
            // headers are sent.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            // Unreachable url or not a media file
            e.printStackTrace();
            return null;
        } finally {
            // Runs on both the success and the failure path, so the retriever is released even
            // when setDataSource throws.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] info) {
        deliver(listener, info);
    }
}
