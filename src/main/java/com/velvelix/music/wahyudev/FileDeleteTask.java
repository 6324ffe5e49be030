/*
 * Deletes files on a background thread and reports one combined result to the listener on the main
 * thread.
 */
package com.velvelix.music.wahyudev;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and tells the listener on the main thread whether
 * all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteListener {
        void onDeleteFinished(boolean isDeleted);
    }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Starts true, so an empty path list reports success.
        boolean deleted = true;
        // The non-short-circuit &= still attempts every later path after one delete fails. The
        // result is true only if each delete succeeded.
        for (String path : paths)
            deleted &= new File(path).delete();

        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean isDeleted) {
        if (listener != null)
            listener.onDeleteFinished(isDeleted);
    }
}
