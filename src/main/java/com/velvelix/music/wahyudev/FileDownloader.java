/*
 * Fetches one url per queued intent on the IntentService worker thread. A CANCEL intent is
 * recorded at once in onStartCommand on the main thread, and the running loop checks for it
 * between chunks. Each request gets DOWNLOADING, then PROGRESS reports spaced at least 500 ms
 * apart, then DOWNLOADED, CANCELLED or ERROR. Every report carries all of the request's extras so
 * receivers can tell which request it is. Data is written to a ".part" file that is renamed to
 * TO_PATH only after the whole body arrives, and it is deleted on cancel or failure.
 */
package com.velvelix.music.wahyudev;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time off the main thread. It reports
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the
 * request's extras. The data goes to TO_PATH plus ".part" and is renamed only when complete, so a
 * failed or cancelled download leaves no partial file.
 */
public class FileDownloader extends IntentService {

    /**
     * Action of the intent that cancels downloads of its FROM_URI requested at or before its
     * TIMESTAMP.
     */
    private static final String CANCEL = "com.velvelix.music.app.FileDownloader.action.CANCEL"; //$NON-NLS-1$
    private static final String BROADCAST = "com.velvelix.music.app.FileDownloader.broadcast."; //$NON-NLS-1$
    private static final String EXTRA = "com.velvelix.music.app.extra."; //$NON-NLS-1$

    /**
     * Applies to both connecting and each read, so a stalled server ends the download with an
     * IOException and an ERROR.
     */
    private static final int TIMEOUT_MS = 15000;
    /**
     * Minimum time between two PROGRESS broadcasts during the copy loop.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * The time of the latest CANCEL per url. A download of that url requested at or before it is
     * cancelled. The entry is dropped when its CANCEL reaches the queue's head, as every download
     * requested before it has been handled by then.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader"); //$NON-NLS-1$
    }

    /**
     * Runs on the main thread, so a CANCEL is recorded while a download is running. The CANCEL is
     * queued too, which lets the service stop once the queue is empty.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recording here, before the queue reaches the intent, lets a CANCEL stop a download that
        // is already running on the worker.
        if (CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null)
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Example: a CANCEL stamped 1000 cancels a request stamped 900 or 1000, but not a request
     * stamped 1100 made after it.
     */
    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        return cancelTime != null && timestamp <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");

        // The CANCEL has reached the queue head, so every request queued before it has been
        // handled and its entry can go.
        if (CANCEL.equals(intent.getAction())) {
            if (fromUri != null)
                cancelTimes.remove(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
            return;
        }

        // A request without a TIMESTAMP counts as 0, so any recorded CANCEL for its url cancels
        // it.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        if (isCancelled(fromUri, timestamp)) {
            broadcast(intent, "CANCELLED"); //$NON-NLS-1$
            return;
        }

        broadcast(intent, "DOWNLOADING"); //$NON-NLS-1$

        // All writes go to this side file, so TO_PATH only ever appears complete.
        File partFile = new File(intent.getStringExtra(EXTRA + "TO_PATH") + ".part"); //$NON-NLS-1$
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept); //$NON-NLS-1$

            int code = connection.getResponseCode();
            // Accepts any 2xx code. For example 200 and 206 pass, while 304 or 404 give 3 or 4 and
            // end in ERROR with nothing written.
            if (code / 100 != 2) {
                broadcastError(intent, getString(R.string.download_http_error, code, fromUri));
                return;
            }

            // Only the media type counts, without parameters such as charset.
            String contentType = connection.getContentType();
            List<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptableTypes != null) {
                // For example "Audio/MPEG; charset=x" becomes "audio/mpeg". The list must hold
                // lower-case types to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US); //$NON-NLS-1$
                if (unacceptableTypes.contains(mimeType)) {
                    broadcastError(intent, getString(R.string.download_refused_type, fromUri, mimeType));
                    return;
                }
            }

            // An unknown length is sent as 0.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            long doneBytes = 0;
            boolean cancelled = false;

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[16384];
                long lastProgressTime = 0;
                int count;
                // Cancellation is checked once per chunk of up to 16384 bytes, so a CANCEL takes
                // effect within one read.
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }

                    out.write(buffer, 0, count);
                    doneBytes += count;

                    long now = SystemClock.elapsedRealtime();
                    // lastProgressTime starts at 0, so the first chunk reports right away and
                    // later reports come at least 500 ms apart.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                        lastProgressTime = now;
                        broadcastProgress(intent, doneBytes, totalBytes);
                    }
                }
            } finally {
                // The finally closes both streams even when a read or write throws. The
                // IOException still reaches the catch below, which deletes the part file.
                out.close();
                in.close();
            }

            if (cancelled) {
                // The partial data is dropped so a cancelled download leaves no file behind.
                partFile.delete();
                broadcast(intent, "CANCELLED"); //$NON-NLS-1$
                return;
            }

            // The total is raised to at least the bytes done, so an unknown or too-small length
            // still ends at 100 percent.
            broadcastProgress(intent, doneBytes, Math.max(totalBytes, doneBytes));

            // A failed rename becomes an IOException, so it takes the same cleanup and ERROR path
            // as a failed transfer.
            if (!partFile.renameTo(new File(intent.getStringExtra(EXTRA + "TO_PATH"))))
                throw new IOException(partFile.getPath());

            broadcast(intent, "DOWNLOADED"); //$NON-NLS-1$
        } catch (IOException e) {
            partFile.delete();
            broadcastError(intent, getString(R.string.download_failed, fromUri, e.toString()));
        } finally {
            // Runs on every path, including the early returns for a bad status or refused type.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Sends the named result with every extra of the request.
     */
    private void broadcast(Intent request, String name) {
        // A fresh intent is used, so the result carries only the request's extras and its own
        // action.
        broadcast(request, name, new Intent());
    }

    private void broadcast(Intent request, String name, Intent intent) {
        intent.setAction(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras means receivers get FROM_URI, TO_PATH, TIMESTAMP and any
        // other extras they added.
        intent.putExtras(request);
        // Local broadcasts stay inside the app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastProgress(Intent request, long doneBytes, long totalBytes) {
        Intent intent = new Intent();
        // Bytes written so far, paired below with the total, which is 0 when the length is
        // unknown.
        intent.putExtra(EXTRA + "PROGRESS_BYTES", doneBytes);
        intent.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
        broadcast(request, "PROGRESS", intent); //$NON-NLS-1$
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = new Intent();
        // The message is already a formatted string resource that names the url and the cause.
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcast(request, "ERROR", intent); //$NON-NLS-1$
    }
}
