/*
 * Probes a track packed in the app's assets on a background thread. The metadata array goes to the
 * listener on completion, or null when the data cannot be read.
 */
package com.velvelix.music.wahyudev;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of a bundled track from its asset file descriptor, which it closes when
 * done.
 */
public class AssetProbeTask extends DataSourceProbeTask<AssetFileDescriptor, String[]> {

    private final Listener listener;

    public AssetProbeTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is probed.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset lives inside the app package, so the retriever is given the asset's start
            // offset and length rather than the whole file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            // The file is not a readable media file
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, the null return included, so neither the retriever nor the
            // descriptor outlives the task.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] info) {
        deliver(listener, info);
    }
}
