/*
 * Reports whether the download cache may fetch and delete track files; isEnabled always returns
 * true.
 */
package com.velvelix.music.wahyudev;

/**
 * Whether the download cache may fetch and delete track files. This app offers downloads.
 */
final class AutoDownloadSettings {

    private AutoDownloadSettings() {
    }

    static boolean isEnabled() {
        return true;
    }
}
