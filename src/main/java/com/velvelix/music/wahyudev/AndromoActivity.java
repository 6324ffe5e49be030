/*
 * Gives every screen the same start: onCreate asks the subclass for its layout, then installs the
 * layout's toolbar as the support action bar when the subclass enables one, with an up arrow only
 * if isParentReachable() says so. onPostCreate then hands the theme's primary color to
 * onToolbarSwatchReady unless the subclass colors the window itself. A runnable posted to the
 * decor view calls onDelayedAdLoad after that. Up navigation finishes the screen.
 */
package com.velvelix.music.wahyudev;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: onCreate sets the subclass's content view through the
 * setContentView() hook and makes the layout's toolbar the action bar, with an up arrow only when
 * a parent screen can be reached. After creation the toolbar's colors are handed to
 * onToolbarSwatchReady, and once the window is laid out onDelayedAdLoad runs.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether any of an activity's parent screens is an activity of this app.
     */
    static class ParentHelper {
        /**
         * Returns true at the first parent class name the package manager knows as an activity of
         * this app, and false when none is known, an empty array included.
         */
        boolean isReachable(AndromoActivity activity, String themeName) {
            PackageManager packageManager = activity.getPackageManager();
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    // getActivityInfo throws NameNotFoundException for a component the manifest
                    // does not declare, and that exception is how a missing screen is detected.
                    packageManager.getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not a screen of this app (built without the "themeName" screens).
                }
            }
            return false;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * -1 for either color means none: the subclass keeps its own.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, which would otherwise search an empty window and find no
        // toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without that view keeps the default action bar.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
        // The runnable runs later on the main thread, never inside onCreate itself, so the
        // subclass has finished its own setup by the time onDelayedAdLoad runs.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Custom window colors are the subclass's own; otherwise the toolbar's primary color is
        // the swatch.
        if (!getHandleCustomWindowColor()) {
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        }
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Runs once the window is laid out, so ads do not slow the first frame.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called by subclasses that inflate their own menu; the default items are not added here.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up closes this screen, so the user lands on whatever screen lies below it in the task
        // rather than on a newly started parent. Returning true marks the navigation handled.
        finish();
        return true;
    }
}
