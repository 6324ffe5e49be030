/*
 * Looks up the app's display name from the manifest's application label.
 */
package com.velvelix.music.wahyudev;

import android.content.Context;

/**
 * The app's label, from the manifest.
 */
final class AppInfo {

    private AppInfo() {
    }

    static int getAppNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The label resource's text; without a resource, the label the package manager gives.
     */
    static String getAppName(Context context, int appNameRes) {
        // labelRes is 0 when the label is not a resource, so only positive ids are looked up as
        // strings.
        if (appNameRes > 0) {
            return context.getString(appNameRes);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
