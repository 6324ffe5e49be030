/*
 * Holds the cache record kept for one url. Its fields are public and set directly, and copy()
 * hands another thread a snapshot whose values do not change under it.
 */
package com.velvelix.music.wahyudev;

/**
 * One url's record in an audio cache: whether its file is downloaded, its state, the bare name of
 * its file inside the cache directory, the kept play position and the download progress.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean cached;
    public CacheState state = CacheState.NONE;
    /**
     * Starts as an empty string rather than null, so a new item has a name to compare without a
     * null check.
     */
    public String fileName = "";
    /** Kept play position in milliseconds. */
    public int position;
    /** Download progress in percent. It is not saved. */
    public int progress;

    public static CacheItem createEmpty() {
        return new CacheItem();
    }

    /**
     * A copy, so a reader on another thread keeps fixed values.
     */
    CacheItem copy() {
        // Every field is a primitive, an enum constant or an immutable String, so the copy shares
        // nothing that a later write to this item could change.
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.state = state;
        item.fileName = fileName;
        item.position = position;
        item.progress = progress;
        return item;
    }
}
