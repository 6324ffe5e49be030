// Stands in for the device's media decoder front end: opens a WAV source and reads its RIFF header.
package com.velvelix.music.wahyudev.host;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The format, data size and LIST/INFO text of a WAV source: a localhost URL, a file path or a
 * range of a file descriptor. Also writes the header of an open-ended WAV stream.
 */
public final class WavInfo {

    /** Data size (and RIFF size) an open-ended stream declares. */
    static final long OPEN_ENDED = 0xFFFFFFFFL;

    /** Largest chunk read into memory, and the most read from a file descriptor. */
    private static final int READ_LIMIT = 1 << 20;

    public int sampleRate;
    public int channels;
    public int bitsPerSample;
    public int byteRate;

    /** Bytes of sample data, or -1 for an open-ended (live) stream. */
    public long dataSize = -1;

    /** LIST/INFO entries by chunk id: INAM, IART, IPRD, ICRD, ... */
    public final Map<String, String> info = new HashMap<String, String>();

    public boolean isLive() {
        return dataSize < 0;
    }

    /** Play time in ms, or -1 for an open-ended stream. */
    public int durationMs() {
        return isLive() ? -1 : (int) (dataSize * 1000 / byteRate);
    }

    /**
     * Opens an http(s) URL (only localhost is reachable), a file:// URI or a plain path. For a
     * stream only the header is read before the connection is dropped.
     */
    public static WavInfo open(String source) throws IOException {
        if (source.startsWith("http://") || source.startsWith("https://")) {
            URL url = new URL(source);
            String host = url.getHost();
            if (!host.equals("localhost") && !host.equals("127.0.0.1")) {
                throw new IOException("unreachable host: " + host);
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(5000);
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + source);
                }
                return read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        }
        String path = source.startsWith("file:") ? URI.create(source).getPath() : source;
        InputStream in = new FileInputStream(path);
        try {
            return read(in);
        } finally {
            in.close();
        }
    }

    /**
     * Reads from offset without moving the descriptor's own position; length <= 0 means unknown.
     * The descriptor stays open: it belongs to the caller.
     */
    public static WavInfo read(FileDescriptor fd, long offset, long length) throws IOException {
        FileChannel channel = new FileInputStream(fd).getChannel();
        // At most 1 MiB of the range is read, so a LIST chunk beyond that point is never parsed
        // here, while the device decoder reads the whole file. A data chunk that runs past the
        // buffer still gives its size, since that comes from the chunk header.
        ByteBuffer buffer = ByteBuffer.allocate((int) (length <= 0 ? READ_LIMIT : Math.min(length, READ_LIMIT)));
        while (buffer.hasRemaining() && channel.read(buffer, offset + buffer.position()) >= 0) {
            // keep reading until the buffer is full or the file ends
        }
        return read(new ByteArrayInputStream(buffer.array(), 0, buffer.position()));
    }

    /**
     * Parses the chunks the RIFF size covers (bytes after it, as in an apk, are not read), or up
     * to the data of an open-ended stream.
     */
    static WavInfo read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        byte[] id = new byte[4];
        in.readFully(id);
        boolean riff = new String(id, StandardCharsets.US_ASCII).equals("RIFF");
        long riffSize = Integer.reverseBytes(in.readInt()) & 0xFFFFFFFFL;
        in.readFully(id);
        if (!riff || !new String(id, StandardCharsets.US_ASCII).equals("WAVE")) {
            throw new IOException("not a WAVE file");
        }
        WavInfo wav = new WavInfo();
        try {
            for (long left = riffSize == OPEN_ENDED ? Long.MAX_VALUE : riffSize - 4; left >= 8;) {
                in.readFully(id);
                String chunk = new String(id, StandardCharsets.US_ASCII);
                long size = Integer.reverseBytes(in.readInt()) & 0xFFFFFFFFL;
                if (chunk.equals("data") && size == OPEN_ENDED) {
                    break;
                }
                left -= 8 + size + (size & 1);
                boolean wanted = chunk.equals("fmt ") || chunk.equals("LIST");
                if (chunk.equals("data")) {
                    wav.dataSize = size;
                }
                if (!wanted || size > READ_LIMIT) {
                    skip(in, size + (size & 1));
                    continue;
                }
                byte[] body = new byte[(int) size];
                in.readFully(body);
                skip(in, size & 1);
                if (chunk.equals("fmt ")) {
                    ByteBuffer fmt = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
                    // The format tag is read and dropped, so a compressed, non-PCM fmt chunk is
                    // accepted here as if it were PCM. The device decoder only plays formats it
                    // has a codec for.
                    fmt.getShort();
                    wav.channels = fmt.getShort();
                    wav.sampleRate = fmt.getInt();
                    wav.byteRate = fmt.getInt();
                    fmt.getShort();
                    wav.bitsPerSample = fmt.getShort();
                } else if (size >= 4 && new String(body, 0, 4, StandardCharsets.US_ASCII).equals("INFO")) {
                    readInfo(body, wav.info);
                }
            }
        } catch (EOFException end) {
            // the file ended inside a chunk
        }
        if (wav.byteRate <= 0) {
            throw new IOException("no fmt chunk");
        }
        return wav;
    }

    /** The entries of a LIST/INFO body: id, little-endian size, NUL-terminated text, even padding. */
    private static void readInfo(byte[] body, Map<String, String> info) {
        ByteBuffer list = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        list.position(4);
        while (list.remaining() >= 8) {
            String key = new String(body, list.position(), 4, StandardCharsets.US_ASCII);
            list.position(list.position() + 4);
            int size = list.getInt();
            if (size < 0 || size > list.remaining()) {
                break;
            }
            String value = new String(body, list.position(), size, StandardCharsets.UTF_8);
            int end = value.indexOf('\0');
            info.put(key, end >= 0 ? value.substring(0, end) : value);
            list.position(Math.min(body.length, list.position() + size + (size & 1)));
        }
    }

    /** Skips n bytes, stopping quietly at the end of the stream. */
    private static void skip(InputStream in, long n) throws IOException {
        while (n > 0) {
            long skipped = in.skip(n);
            if (skipped <= 0) {
                if (in.read() < 0) {
                    return;
                }
                skipped = 1;
            }
            n -= skipped;
        }
    }

    /** A 44-byte PCM header whose RIFF and data sizes say "open-ended". */
    static byte[] openEndedHeader(int sampleRate, int bitsPerSample, int channels) {
        int blockAlign = channels * bitsPerSample / 8;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) OPEN_ENDED);
        header.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        header.putShort((short) 1).putShort((short) channels).putInt(sampleRate);
        header.putInt(sampleRate * blockAlign).putShort((short) blockAlign).putShort((short) bitsPerSample);
        header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) OPEN_ENDED);
        return header.array();
    }
}
