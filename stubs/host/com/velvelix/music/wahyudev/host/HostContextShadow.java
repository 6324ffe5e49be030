// Stands in for the system's service binding: lets AppHost create the bound service and hand Robolectric its binder.
package com.velvelix.music.wahyudev.host;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * ContextImpl shadow that tells the test's {@link AppHost} about bindService and unbindService,
 * then does what Robolectric's own shadow does. Without a host it changes nothing.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContextShadow extends ShadowContextImpl {

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        AppHost host = AppHost.active();
        if (host != null) {
            host.bind(intent, connection, flags);
        }
        return super.bindService(intent, connection, flags);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        super.unbindService(connection);
        AppHost host = AppHost.active();
        if (host != null) {
            host.unbind(connection);
        }
    }
}
