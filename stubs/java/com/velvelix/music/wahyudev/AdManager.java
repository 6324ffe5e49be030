/*
 * Both methods do nothing, and the private constructor means no instance is ever made.
 */
package com.velvelix.music.wahyudev;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads no ads, so the ad layout
 * stays empty.
 */
final class AdManager {

    private AdManager() {
    }

    static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    static void reset() {
    }
}
