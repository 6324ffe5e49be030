// Stands in for starting the app from the device's launcher, with the radio station's host beside it.
package com.velvelix.music.wahyudev.host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start command: runs {@link StartRun} with JUnit, which prints the launcher screen's text,
 * and exits non-zero when the run fails.
 */
public final class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartRun.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTestHeader());
            System.err.println(failure.getTrace());
        }
        System.exit(result.getRunCount() > 0 && result.wasSuccessful() ? 0 : 1);
    }

    /** Starts the station stand-in and the host, launches the manifest's launcher activity and prints its screen. */
    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = {HostContextShadow.class, WavRetrieverShadow.class, ManagedDialogShadow.class})
    public static class StartRun {

        @Test
        public void start() throws Exception {
            StationStandIn station = new StationStandIn();
            station.start();
            try {
                AppHost host = new AppHost();
                Application app = RuntimeEnvironment.getApplication();
                Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
                if (launch == null) {
                    throw new IllegalStateException("the manifest names no launcher activity");
                }
                Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = host.launch(launcher, launch).get();
                System.out.println("station: http://localhost:" + station.getPort());
                for (String line : AppHost.screenText(activity)) {
                    System.out.println(line);
                }
            } finally {
                station.stop();
            }
        }
    }
}
