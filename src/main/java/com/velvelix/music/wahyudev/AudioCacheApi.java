/*
 * Declares the cache operations keyed by a track url: setting an item's state and cached flag,
 * reading a copy of its record, and asking whether it has a record, a cached file and a local
 * path.
 */
package com.velvelix.music.wahyudev;

/**
 * What an audio cache offers its clients: reading and changing the record kept for a url.
 */
public interface AudioCacheApi {

    /**
     * Told each time an item's state is set.
     */
    interface StatusListener {
        void onStatusChanged(String keyUri, CacheItem.CacheState state);
    }

    void setItemStatus(String keyUri, CacheItem.CacheState state);

    void setItemFlag(String keyUri, boolean flagValue);

    /** A copy of the record, or an empty item when the url has none. */
    CacheItem getItem(String keyUri);

    boolean hasItem(String keyUri);

    boolean isFileCached(String keyUri);

    /** The full path of the url's file, or an empty string when it has none. */
    String getLocalPath(String keyUri);
}
