// Stands in for the device's Activity dialog management: showDialog, dismissDialog and removeDialog as Android runs them.
package com.velvelix.music.wahyudev.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Activity shadow whose managed dialogs are Android's own: onPrepareDialog runs at every
 * showDialog, removeDialog dismisses the dialog, and showing dialogs are saved with the instance
 * state and come back when the activity is recreated. Robolectric's own ShadowActivity keeps
 * them in a map of its own that does none of that.
 */
@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(DirectActivity.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(DirectActivity.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(DirectActivity.class, realActivity).removeDialog(id);
    }

    /** The framework's own methods. */
    @ForType(Activity.class)
    interface DirectActivity {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
