/*
 * Repeats a task on the main thread every 500 ms. The wrapped runnable posts itself again after
 * each run only while running is true.
 */
package com.velvelix.music.wahyudev;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every delayMillis on the main thread while running is set. Callers post runnable
 * and set running; removing runnable from handler and clearing running stops it.
 */
final class DelayedRunner {

    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    final long delayMillis = 500L;
    final Runnable runnable;

    DelayedRunner(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // running is read after the task has run, so a task that clears it stops the next
                // repost.
                if (running) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
