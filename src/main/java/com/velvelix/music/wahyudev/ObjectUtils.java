/*
 * Compares two references, treating two nulls as equal and null against non-null as unequal.
 */
package com.velvelix.music.wahyudev;

/**
 * Null-safe equality.
 */
final class ObjectUtils {

    private ObjectUtils() {
    }

    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
