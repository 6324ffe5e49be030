/*
 * Probes a stream's Shoutcast status in the background. doInBackground builds the /7.html url,
 * fetches and parses the page, and records the stream url and an error code in fields.
 * onPostExecute, which runs after it on the main thread, reads those fields and calls exactly one
 * listener method. The state in those fields belongs to one run, so each instance serves one
 * probe.
 */
package com.velvelix.music.wahyudev;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's Shoutcast status page ("/7.html" at the stream's host and port) and
 * parses it. Takes the stream url as its one parameter.
 */
public class ShoutcastInfoTask extends DataSourceProbeTask<String, ShoutcastInfo> {

    /** The status page could not be fetched or read. */
    public static final int ERROR_CONNECTION = -1;

    /** The status page does not have the Shoutcast form. */
    public static final int ERROR_MALFORMED = -3;

    private static final int TIMEOUT_MS = 5000;

    /**
     * Gets the result on the main thread: either the info or the error code.
     */
    public interface Listener {
        void onShoutcastInfo(ShoutcastInfo info);

        void onProbeError(String url, int errorCode);
    }

    private final Listener listener;
    /**
     * Written by doInBackground and read by onPostExecute, which needs the url to report which
     * stream failed.
     */
    private String url;
    private int errorCode;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            page = readStatusPage(url);
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ERROR_CONNECTION;
            return null;
        }
        ShoutcastInfo info = ShoutcastInfo.parse(page);
        // A page that was fetched but that parse rejects is kept apart from a failed fetch by
        // ERROR_MALFORMED.
        if (info == null) {
            errorCode = ERROR_MALFORMED;
        }
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info != null) {
            listener.onShoutcastInfo(info);
        } else {
            listener.onProbeError(url, errorCode);
        }
    }

    /**
     * Example: "http://radio.example:8000/stream" reads "http://radio.example:8000/7.html".
     * Shoutcast v1 servers answer with the page only to a browser's User-Agent.
     */
    private static String readStatusPage(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        // Keeps the protocol, host and port and replaces the path and query; a url with no port
        // gives -1, which URL takes as the protocol's default port.
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            // A non-200 answer counts as a connection error, not as a malformed page.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + page);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The whole body is collected as bytes and decoded only once, so a multibyte
                // character split across reads still decodes correctly.
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                // Decodes as UTF-8 whatever charset the server declares.
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            // disconnect runs on every exit, including the non-200 throw, and after the stream has
            // been closed.
            connection.disconnect();
        }
    }
}
