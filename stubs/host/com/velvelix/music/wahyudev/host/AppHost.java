// Stands in for the device around the app: the system's service manager, the audio hardware and the user's grants.
package com.velvelix.music.wahyudev.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvelix.music.wahyudev.Audio515272;
import com.velvelix.music.wahyudev.R;

import java.io.FileDescriptor;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * What Robolectric leaves out when the app runs as a whole. Services are created when they are
 * started or bound (bindService reaches the host through {@link HostContextShadow}); every started
 * intent, also from a PendingIntent or startForegroundService, goes to its service's
 * onStartCommand; a service that is neither started (stopSelf at its latest start id ends that)
 * nor bound is destroyed and forgotten. MediaPlayer plays what {@link WavInfo} can open (anything
 * else fails in setDataSource), and the host grants storage and write-settings access. Make one
 * per test on the test thread; the test needs {@link HostContextShadow} and
 * {@link WavRetrieverShadow} as shadows (@Config or the shadows= line of robolectric.properties).
 */
public final class AppHost {

    /** An open-ended stream reports duration -1 (unknown) and would end only after a day of playing. */
    private static final int LIVE_END_MS = 24 * 60 * 60 * 1000;

    private static final long SETTLE_TIMEOUT_MS = 10000;
    private static final String FD_SOURCE = "wavfd:";

    private static AppHost current;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<String, Hosted> services = new HashMap<String, Hosted>();
    private final Map<ServiceConnection, Hosted> bindings = new HashMap<ServiceConnection, Hosted>();

    /** Bind intents, which Robolectric also queues as started services; each is skipped once. */
    private final List<Intent> bindIntents = new ArrayList<Intent>();

    /** AsyncTasks run one at a time, as AsyncTask.execute does, on a thread counted here. */
    private final AtomicInteger runningTasks = new AtomicInteger();
    private final ThreadPoolExecutor taskThread = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>(), StationStandIn.daemonThreads("AsyncTask (host)"));

    /** One live service instance. */
    private static final class Hosted {
        ServiceController<? extends Service> controller;
        Intent bindIntent;
        IBinder binder;
        boolean rebind;
        boolean started;
        int lastStartId;
    }

    public AppHost() {
        current = this;
        startProcess();
        shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);

        // The grants given by the host.
        shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        // On a device the write-settings app op is allowed only after the user turns it on in
        // system settings. Here it is allowed from the start, with no request and no prompt.
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
            AppOpsManager.MODE_ALLOWED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The device's media library.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");

        // The audio device: a descriptor is read while it is open; its source string carries the result.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                String id = System.identityHashCode(fd) + "@" + offset;
                try {
                    return FD_SOURCE + WavInfo.read(fd, offset, -1).durationMs() + ":" + id;
                } catch (IOException e) {
                    return "unreadable:" + id;
                }
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                String name = ReflectionHelpers.getField(source, "dataSource");
                try {
                    int duration = name.startsWith(FD_SOURCE)
                        ? Integer.parseInt(name.substring(FD_SOURCE.length(), name.indexOf(':', FD_SOURCE.length())))
                        : WavInfo.open(name).durationMs();
                    ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(duration < 0 ? LIVE_END_MS : duration, 0);
                    info.duration = duration;
                    return info;
                } catch (IOException | RuntimeException e) {
                    return null;
                }
            }
        });

        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(final Runnable task) {
                runningTasks.incrementAndGet();
                taskThread.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            task.run();
                        } finally {
                            runningTasks.decrementAndGet();
                        }
                    }
                });
            }
        });
    }

    /**
     * A new host is a new app process: the statics that a process starts without (the app's own
     * and the support library's LocalBroadcastManager, which holds the old application) are
     * cleared, as Robolectric keeps loaded classes from one test to the next.
     */
    private static void startProcess() {
        // Each field is set to null, and pendingNames is emptied. A new process would instead run
        // each class's static initializers again, so a field whose declaration gives it a value
        // starts here as null, not as that value.
        String[][] statics = {{"android.support.v4.content.LocalBroadcastManager", "mInstance"},
            {"com.velvelix.music.wahyudev.Audio515272_PlaylistManager", "currentPlaylist"},
            {"com.velvelix.music.wahyudev.AudioCacheService", "cacheMaps"},
            {"com.velvelix.music.wahyudev.AudioService", "instance"},
            {"com.velvelix.music.wahyudev.AudioService", "pendingPlaylistId"}};
        try {
            for (String[] field : statics) {
                java.lang.reflect.Field f = Class.forName(field[0]).getDeclaredField(field[1]);
                f.setAccessible(true);
                f.set(null, null);
            }
            java.lang.reflect.Field pending =
                Class.forName("com.velvelix.music.wahyudev.AudioCacheLoader").getDeclaredField("pendingNames");
            pending.setAccessible(true);
            ((java.util.Collection<?>) pending.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The host made in this test, or null (HostContextShadow asks). */
    static AppHost active() {
        return current != null && current.app == RuntimeEnvironment.getApplication() ? current : null;
    }

    /** Builds the activity through resume and visible, then settles. */
    public <T extends Activity> ActivityController<T> launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        settle();
        return controller;
    }

    public ActivityController<Audio515272> launch(Intent intent) {
        return launch(Audio515272.class, intent);
    }

    /** The live instance of a service class, or null. */
    public <T extends Service> T service(Class<T> serviceClass) {
        Hosted hosted = services.get(serviceClass.getName());
        return hosted == null ? null : serviceClass.cast(hosted.controller.get());
    }

    /**
     * Runs until quiet: main looper tasks, started intents, background loopers and AsyncTasks, and
     * services that stopped themselves. Fails after 10 s of work.
     */
    public void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + SETTLE_TIMEOUT_MS;
        while (true) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("the app did not settle within " + SETTLE_TIMEOUT_MS + " ms");
            }
            boolean worked = !main.isIdle();
            main.idle();
            worked |= drainStarted();
            worked |= destroyStopped();
            if (backgroundBusy()) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                continue;
            }
            if (!worked && main.isIdle() && shadowApp.peekNextStartedService() == null) {
                return;
            }
        }
    }

    /** Moves the clock on in 100 ms steps, settling after each (playback, timers). */
    public void advance(long millis) {
        for (long left = millis; left > 0; left -= 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(left, 100)));
            settle();
        }
    }

    /** Hands every queued start to its service, creating the service when it has none. */
    private boolean drainStarted() {
        boolean worked = false;
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            if (removeSame(bindIntents, intent)) {
                continue;
            }
            Hosted hosted = hosted(intent);
            if (hosted != null) {
                hosted.started = true;
                // Every start reaches onStartCommand with flags 0. Android can pass
                // START_FLAG_REDELIVERY or START_FLAG_RETRY when it restarts a service.
                hosted.controller.get().onStartCommand(intent, 0, ++hosted.lastStartId);
                worked = true;
            }
        }
        return worked;
    }

    /**
     * stopSelf() or stopSelf(id) with the latest start id ends the started state, as soon as no
     * start is queued (a worker thread may still be running); an unstarted, unbound service goes.
     * Robolectric keeps the stop flag set, so a plain stopSelf() is cleared once it is counted.
     */
    private boolean destroyStopped() {
        boolean worked = false;
        for (Iterator<Hosted> it = services.values().iterator(); it.hasNext();) {
            Hosted hosted = it.next();
            ShadowService shadow = shadowOf(hosted.controller.get());
            if (shadow.isStoppedBySelf()) {
                int id = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
                if (id == 0) {
                    hosted.started = false;
                    ReflectionHelpers.setField(shadow, "selfStopped", false);
                } else if (id >= hosted.lastStartId) {
                    hosted.started = false;
                }
            }
            if (!hosted.started && !bindings.containsValue(hosted)) {
                it.remove();
                hosted.controller.destroy();
                worked = true;
            }
        }
        return worked;
    }

    /** True while a background looper has work or an AsyncTask runs. */
    private boolean backgroundBusy() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadowOf(looper).isIdle()) {
                return true;
            }
        }
        return runningTasks.get() > 0;
    }

    /** Called by HostContextShadow before Robolectric records the bind. */
    void bind(Intent intent, ServiceConnection connection, int flags) {
        String name = serviceName(intent);
        // A bind without BIND_AUTO_CREATE to a service that is not running is dropped here and
        // never recorded. Android keeps such a binding and connects the client once the service is
        // created.
        if (name == null || (!services.containsKey(name) && (flags & Context.BIND_AUTO_CREATE) == 0)) {
            return;
        }
        Hosted hosted = hosted(intent);
        // onBind runs once per service class here, and its binder answers every later bind,
        // whatever the intent. Android calls onBind once for each intent that differs by
        // Intent.filterEquals.
        if (hosted.binder == null) {
            hosted.bindIntent = intent;
            hosted.binder = hosted.controller.get().onBind(intent);
        } else if (hosted.rebind && !bindings.containsValue(hosted)) {
            hosted.controller.get().onRebind(intent);
        }
        bindings.put(connection, hosted);
        bindIntents.add(intent);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, name), hosted.binder);
    }

    /** Called by HostContextShadow; the last unbind calls onUnbind. */
    void unbind(ServiceConnection connection) {
        Hosted hosted = bindings.remove(connection);
        if (hosted != null && !bindings.containsValue(hosted)) {
            hosted.rebind = hosted.controller.get().onUnbind(hosted.bindIntent);
        }
    }

    private Hosted hosted(Intent intent) {
        String name = serviceName(intent);
        if (name == null) {
            return null;
        }
        Hosted hosted = services.get(name);
        if (hosted == null) {
            hosted = new Hosted();
            try {
                hosted.controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("no service class " + name, e);
            }
            services.put(name, hosted);
        }
        return hosted;
    }

    private String serviceName(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent().getClassName();
        }
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        return info == null || info.serviceInfo == null ? null : info.serviceInfo.name;
    }

    private static boolean removeSame(List<Intent> intents, Intent intent) {
        for (Iterator<Intent> it = intents.iterator(); it.hasNext();) {
            if (it.next() == intent) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * The screen as lines: toolbar title, now playing, the two times, play/pause visibility and one
     * line per track row (the list is measured at full height so every row binds).
     */
    public static List<String> screenText(Activity activity) {
        List<String> lines = new ArrayList<String>();
        View root = activity.getWindow().getDecorView();
        Toolbar toolbar = findToolbar(root);
        lines.add("title: " + (toolbar != null ? toolbar.getTitle() : activity.getTitle()));
        lines.add("now playing: " + text(root, R.id.track_title));
        lines.add("time: " + text(root, R.id.time_current) + " / " + text(root, R.id.time_total));
        lines.add("play: " + visibility(root.findViewById(R.id.play)) + ", pause: "
            + visibility(root.findViewById(R.id.pause)));
        RecyclerView list = (RecyclerView) root.findViewById(R.id.recycler);
        if (list != null) {
            int width = list.getWidth() > 0 ? list.getWidth() : 480;
            list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            list.layout(0, 0, width, list.getMeasuredHeight());
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                lines.add("row " + list.getChildAdapterPosition(row) + ": " + text(row, R.id.track_row_title)
                    + " | " + text(row, R.id.track_row_status));
            }
        }
        return lines;
    }

    /**
     * The row's context menu, as a long press builds it: the row view creates it through the
     * listener the adapter set.
     */
    public static ContextMenu trackMenu(Activity activity, int position) {
        screenText(activity);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        View row = list.getLayoutManager().findViewByPosition(position);
        try {
            ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(activity);
            row.createContextMenu(menu);
            return menu;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Picks the entry with that label from the row's context menu, as a user would; false when
     * the menu has no such entry.
     */
    public static boolean clickTrackMenu(Activity activity, int position, int labelRes) {
        ContextMenu menu = trackMenu(activity, position);
        String label = activity.getString(labelRes);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (label.equals(String.valueOf(item.getTitle()))) {
                activity.onContextItemSelected(item);
                return true;
            }
        }
        return false;
    }

    private static Toolbar findToolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Toolbar toolbar = findToolbar(group.getChildAt(i));
                if (toolbar != null) {
                    return toolbar;
                }
            }
        }
        return null;
    }

    private static String text(View parent, int id) {
        View view = parent.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : "(none)";
    }

    private static String visibility(View view) {
        if (view == null) {
            return "absent";
        }
        return view.getVisibility() == View.VISIBLE ? "visible" : view.getVisibility() == View.GONE ? "gone" : "invisible";
    }
}
