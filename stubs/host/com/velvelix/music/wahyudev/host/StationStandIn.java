// Stands in for the radio station's host: track files, a live WAV stream and its Shoutcast v1 status page.
package com.velvelix.music.wahyudev.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A small HTTP server on the loopback address only. GET /tracks/&lt;name&gt; serves a file of the
 * station folder (system property station.dir, default stubs/station); GET /stream is an endless
 * 8 kHz 8-bit mono tone in WAV form; GET /7.html is the Shoutcast v1 status line, counted from this
 * server's own /stream connections. The port comes from system property station.port (default 8765).
 */
public final class StationStandIn {

    /**
     * Only reported in the status line. No /stream connection is ever refused when more listeners
     * than this are on, while a Shoutcast server turns listeners away once it is full.
     */
    static final int MAX_LISTENERS = 32;
    static final String SONG_TITLE = "Station Stand-in - Test Tone";

    private static final int SAMPLE_RATE = 8000;
    private static final int BITS = 8;
    private static final int CHANNELS = 1;
    private static final int CHUNK_MILLIS = 100;

    private final int port = Integer.getInteger("station.port", 8765);
    private final File dir = new File(System.getProperty("station.dir", "stubs/station"));

    private final Set<String> uniqueListeners = new HashSet<String>();
    private int currentListeners;
    private int peakListeners;

    private HttpServer server;
    private ExecutorService threads;
    private volatile boolean running;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        threads = Executors.newCachedThreadPool(daemonThreads("station"));
        server.setExecutor(threads);
        server.createContext("/tracks/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveTrack(exchange);
            }
        });
        server.createContext("/stream", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveStream(exchange);
            }
        });
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveStatus(exchange);
            }
        });
        running = true;
        server.start();
    }

    /** Ends open streams and closes the port. */
    public void stop() {
        running = false;
        server.stop(0);
        threads.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void serveTrack(HttpExchange exchange) throws IOException {
        try {
            String name = exchange.getRequestURI().getPath().substring("/tracks/".length());
            File file = new File(dir, name);
            if (!isGet(exchange) || name.isEmpty() || name.contains("/") || name.contains("\\")
                    || name.startsWith(".") || !file.isFile()) {
                exchange.sendResponseHeaders(isGet(exchange) ? 404 : 405, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            exchange.sendResponseHeaders(200, file.length());
            Files.copy(file.toPath(), exchange.getResponseBody());
        } finally {
            exchange.close();
        }
    }

    /** Writes the header, then a tone in real-time chunks until the client leaves or the server stops. */
    private void serveStream(HttpExchange exchange) throws IOException {
        if (!isGet(exchange) || !exchange.getRequestURI().getPath().equals("/stream")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            byte[] second = new byte[SAMPLE_RATE * CHANNELS * BITS / 8];
            for (int i = 0; i < second.length; i++) {
                second[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE));
            }
            int chunk = second.length * CHUNK_MILLIS / 1000;
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(WavInfo.openEndedHeader(SAMPLE_RATE, BITS, CHANNELS));
            for (int offset = 0; running; offset = (offset + chunk) % second.length) {
                out.write(second, offset, chunk);
                out.flush();
                Thread.sleep(CHUNK_MILLIS);
            }
        } catch (IOException | InterruptedException gone) {
            // the client disconnected or the server is stopping
        } finally {
            synchronized (this) {
                currentListeners--;
            }
            exchange.close();
        }
    }

    /** currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle */
    private void serveStatus(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            // The stream-status field is always 1 and the title never changes, whereas Shoutcast
            // reports 0 when no source is connected. The bitrate field works out to 8000 × 8 × 1 /
            // 1000 = 64 kbps, though the stream is raw PCM WAV rather than the compressed audio a
            // Shoutcast server relays.
            line = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + (SAMPLE_RATE * BITS * CHANNELS / 1000) + "," + SONG_TITLE;
        }
        byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static boolean isGet(HttpExchange exchange) {
        return exchange.getRequestMethod().equals("GET");
    }

    /** Named daemon threads, so neither the station nor the host keeps the JVM alive. */
    static ThreadFactory daemonThreads(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name);
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}
