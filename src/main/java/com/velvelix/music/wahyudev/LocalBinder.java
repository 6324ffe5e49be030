/*
 * Lets a client in the same process get the service object from the binder that onBind returns.
 */
package com.velvelix.music.wahyudev;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for clients in the same process: it hands over the service object itself. The reference
 * is weak, so a client that keeps the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {

    /**
     * get() returns null once the service has been collected, so a client has to check the result
     * before using it.
     */
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
