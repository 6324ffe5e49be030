/*
 * Groups each stage of the playlist file's lifecycle (loading, expanding, saving) with the states
 * that end it, such as FRESH, STALE or NOT_FOUND.
 */
package com.velvelix.music.wahyudev;

/**
 * Where the playlist manager stands with the playlist file: loading, expanding from the resource
 * arrays, or saving, and how the last step ended. Stored by name in the manager's preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
