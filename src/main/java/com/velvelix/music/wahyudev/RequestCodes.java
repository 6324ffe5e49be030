/*
 * Hands out increasing request codes starting at 1001; the atomic counter keeps them distinct even
 * across threads.
 */
package com.velvelix.music.wahyudev;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh PendingIntent request codes, so no two requests match each other.
 */
final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
