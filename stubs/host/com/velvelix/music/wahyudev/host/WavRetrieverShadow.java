// Stands in for the device's MediaMetadataRetriever: answers tags from the source's WAV LIST/INFO chunk.
package com.velvelix.music.wahyudev.host;

import android.media.MediaMetadataRetriever;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * MediaMetadataRetriever shadow that reads the data source through {@link WavInfo}: title, artist,
 * album and year come from INAM, IART, IPRD and ICRD. A source that cannot be opened or is not a
 * WAV file makes setDataSource throw IllegalArgumentException.
 */
@Implements(MediaMetadataRetriever.class)
public class WavRetrieverShadow extends ShadowMediaMetadataRetriever {

    private WavInfo wav;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        wav = open(path);
    }

    @Implementation
    @Override
    protected void setDataSource(String uri, Map<String, String> headers) {
        // The headers are ignored, whereas Android's retriever sends them with its HTTP request.
        wav = open(uri);
    }

    @Implementation
    @Override
    protected void setDataSource(FileDescriptor fd, long offset, long length) {
        try {
            wav = WavInfo.read(fd, offset, length);
        } catch (IOException e) {
            throw new IllegalArgumentException("setDataSource failed: " + e.getMessage(), e);
        }
    }

    @Implementation
    @Override
    protected String extractMetadata(int keyCode) {
        if (wav == null) {
            return null;
        }
        switch (keyCode) {
            case MediaMetadataRetriever.METADATA_KEY_TITLE:
                return wav.info.get("INAM");
            case MediaMetadataRetriever.METADATA_KEY_ARTIST:
                return wav.info.get("IART");
            case MediaMetadataRetriever.METADATA_KEY_ALBUM:
                return wav.info.get("IPRD");
            case MediaMetadataRetriever.METADATA_KEY_YEAR:
                return wav.info.get("ICRD");
            // Duration, MIME type and every other key give null here, while Android's retriever
            // also reports these for a WAV file.
            default:
                return null;
        }
    }

    private static WavInfo open(String source) {
        try {
            return WavInfo.open(source);
        } catch (IOException e) {
            throw new IllegalArgumentException("setDataSource failed: " + e.getMessage(), e);
        }
    }
}
