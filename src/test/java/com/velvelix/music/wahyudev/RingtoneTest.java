/*
 * Robolectric tests that drive the track context menu of Audio515272 to make a track the
 * notification, alarm or ringtone sound. Each test checks three things: the local broadcasts from
 * SetRingtoneService, the media row that the new default points at, and the bytes of the copied
 * file. JUnit builds a new instance per test, so the field initializers give every test a freshly
 * launched activity and a broadcast listener that is already registered. Refusals are expected to
 * show toasts and leave every default unset.
 */
package com.velvelix.music.wahyudev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;

import com.velvelix.music.wahyudev.host.AppHost;
import com.velvelix.music.wahyudev.host.StationStandIn;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Initialized first because listen() below registers its receiver on this application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    /**
     * launch(null) returns the activity controller; get() takes the activity so tests can click
     * its menus directly.
     */
    private final Audio515272 activity = host.launch(null).get();
    /**
     * Registered during construction, before any click, so every broadcast sent during the test
     * lands in this list in arrival order.
     */
    private final List<String> results = listen();

    @Test
    public void bundledTrackBecomesTheNotificationSound() throws Exception {
        // Row 0 is the bundled track whose source is src/main/assets/track_one.wav, compared byte
        // for byte below.
        assertTrue(AppHost.clickTrackMenu(activity, 0, R.string.audio_context_menu_notification_sound));
        // The set runs asynchronously; settle lets it finish and broadcast before anything is
        // asserted.
        host.settle();

        assertEquals(Arrays.asList("RINGTONE_SET"), results);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
            "track_one.wav");
        // Only the notification flag is 1, so the media row is marked for just the type that was
        // chosen.
        assertEquals(file.getPath() + " | Track One | audio/x-wav | ringtone 0 notification 1 alarm 0",
            mediaRow(RingtoneManager.TYPE_NOTIFICATION));
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/track_one.wav")),
            Files.readAllBytes(file.toPath()));
    }

    @Test
    public void remoteTrackBecomesTheAlarmAndATrackTheRingtoneOnAPhone() throws Exception {
        // Row 2 is fetched from the station, so the station runs only around that fetch and is
        // stopped in finally so a failed click still frees it.
        StationStandIn station = new StationStandIn();
        station.start();
        try {
            assertTrue(AppHost.clickTrackMenu(activity, 2, R.string.audio_context_menu_alarm_sound));
            host.settle();
        } finally {
            station.stop();
        }
        File alarm = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
            "remote_tone.wav");
        assertEquals(alarm.getPath() + " | Remote Tone | audio/x-wav | ringtone 0 notification 0 alarm 1",
            mediaRow(RingtoneManager.TYPE_ALARM));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/station/remote_tone.wav")),
            Files.readAllBytes(alarm.toPath()));

        // A ringtone is offered only with a phone radio; refusalsSetNothing shows that
        // PHONE_TYPE_NONE refuses it.
        setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        assertTrue(AppHost.clickTrackMenu(activity, 1, R.string.audio_context_menu_ringtone));
        host.settle();
        File ringtone = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
            "track_two.wav");
        assertEquals(ringtone.getPath() + " | Track Two | audio/x-wav | ringtone 1 notification 0 alarm 0",
            mediaRow(RingtoneManager.TYPE_RINGTONE));
        // Results keep growing across both sets, so two RINGTONE_SET entries and no ERROR mean
        // each set broadcast exactly once.
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET"), results);
    }

    @Test
    public void refusalsSetNothing() {
        // Row 3 is the live stream; the refusal comes synchronously as a toast, with no broadcast.
        assertTrue(AppHost.clickTrackMenu(activity, 3, R.string.audio_context_menu_notification_sound));
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());

        // No radio: the entry is not offered, and one picked from a menu opened before is refused.
        setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // This menu is built while the radio is present, so it still holds the ringtone entry
        // after the type changes to NONE.
        ContextMenu before = AppHost.trackMenu(activity, 0);
        setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // A menu opened now omits the entry, so clickTrackMenu finds nothing and returns false.
        assertFalse(AppHost.clickTrackMenu(activity, 0, R.string.audio_context_menu_ringtone));
        // Selecting the stale item directly reaches the activity's own radio check, which refuses
        // with a toast.
        for (int i = 0; i < before.size(); i++) {
            if (activity.getString(R.string.audio_context_menu_ringtone).equals(before.getItem(i).getTitle())) {
                activity.onContextItemSelected(before.getItem(i));
            }
        }
        assertEquals("A ringtone needs a device with a phone radio", ShadowToast.getTextOfLatestToast());

        // With storage unmounted the alarm set is refused at once with a toast naming the missing
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertTrue(AppHost.clickTrackMenu(activity, 0, R.string.audio_context_menu_alarm_sound));
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        // Storage is remounted so the next step gets as far as the permission request.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Storage permission denied: the system asks, the user says no.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(AppHost.clickTrackMenu(activity, 0, R.string.audio_context_menu_notification_sound));
        // The click made the activity ask for WRITE_EXTERNAL_STORAGE; the request is read back to
        // answer it.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Sending the denial with the same request code is what the activity matches its request
        // against.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_DENIED});
        host.settle();

        // Every refusal above was a toast, so the service sent nothing, not even an ERROR
        // broadcast.
        assertEquals(Collections.emptyList(), results);
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM}) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }
    }

    @Test
    public void aTrackThatCannotBeFetchedEndsInTheErrorBroadcast() {
        // No station is running, so the remote track's fetch fails.
        assertTrue(AppHost.clickTrackMenu(activity, 2, R.string.audio_context_menu_alarm_sound));
        // With nothing listening, the download fails inside the service, and settle lets that
        // failure reach its broadcast.
        host.settle();

        assertEquals(Arrays.asList("ERROR: Unable to set the alarm sound: the track could not be downloaded"), results);
        // A failed fetch leaves no partial file behind and no alarm default.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
            "remote_tone.wav").exists());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // The failure is reported by broadcast only; the activity keeps running.
        assertFalse(activity.isFinishing());
    }

    /** The ringtone service's broadcasts as "ACTION" or "ERROR: message". */
    private List<String> listen() {
        // Shared with the receiver and returned live, so the field keeps filling for the rest of
        // the test.
        final List<String> seen = new ArrayList<String>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // A filter matches only intents whose categories it all lists, so adding DEFAULT lets
        // broadcasts that carry that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE);
                // The greedy pattern strips everything up to the last dot, so "a.b.RINGTONE_SET"
                // becomes "RINGTONE_SET"; an error message is added after ": ".
                seen.add(intent.getAction().replaceAll(".*\\.", "") + (message != null ? ": " + message : ""));
            }
        }, filter);
        return seen;
    }

    /** The media library's row that the default sound of this type points at. */
    private String mediaRow(int type) {
        // Reads the default the set wrote for this type, then looks that URI up in the media
        // provider.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        Cursor cursor = app.getContentResolver().query(uri, new String[] {"_data", "title", "mime_type",
            "is_ringtone", "is_notification", "is_alarm"}, null, null, null);
        try {
            // Fails the test if the default points at no row.
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0) + " | " + cursor.getString(1) + " | " + cursor.getString(2) + " | ringtone "
                + cursor.getInt(3) + " notification " + cursor.getInt(4) + " alarm " + cursor.getInt(5);
        } finally {
            // Closed in finally so a failed assertion does not leak the cursor.
            cursor.close();
        }
    }

    private void setPhoneType(int phoneType) {
        // The shadow fixes the phone type that the activity reads when it builds and handles the
        // ringtone entry.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(phoneType);
    }
}
