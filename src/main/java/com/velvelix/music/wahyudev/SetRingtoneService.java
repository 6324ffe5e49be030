/*
 * Handles each request on the IntentService's worker thread, one at a time. onHandleIntent maps
 * the ringtone type to a public folder and a label, streams the track into a file there, swaps in
 * a fresh media-store row and sets that row as the system default. messageRes moves forward before
 * each stage, so a failure reports the stage where it happened. The catch block undoes the row and
 * the file made so far, then broadcasts the error text.
 */
package com.velvelix.music.wahyudev;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track (bundled asset or remote file) into the shared ringtones, notifications or
 * alarms folder, adds it to the media store and makes it the default sound of that type. Tells
 * the screen by local broadcast: RINGTONE_SET, or ERROR with a message; a failed attempt
 * leaves no file behind.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.velvelix.music.player.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.velvelix.music.player.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.velvelix.music.player.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_ERROR_MESSAGE = "com.velvelix.music.player.SetRingtoneService.ERROR_MESSAGE";
    public static final String ACTION_RINGTONE_SET = "com.velvelix.music.player.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.velvelix.music.player.SetRingtoneService.ERROR";

    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means a ringtone, and any type other than notification or alarm also
        // falls into the ringtone branch below.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String directory;
        int labelRes;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                labelRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                labelRes = R.string.alarm_sound;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                labelRes = R.string.ringtone;
                break;
        }

        // Example: "http://host/tracks/tone.wav" is saved as Ringtones/tone.wav
        String name = Uri.parse(item.url).getLastPathSegment();
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        File file = new File(dir, name);
        ContentResolver resolver = getContentResolver();
        Uri uri = null;
        // The error text depends on the stage that failed: each stage sets messageRes before it
        // starts, and the catch block fills it in with the sound label.
        int messageRes = R.string.unable_to_set_save;
        try {
            // The result of mkdirs is not checked; if the folder cannot be made, the
            // FileOutputStream below throws and the save message is reported.
            dir.mkdirs();
            OutputStream out = new FileOutputStream(file);
            try {
                // From here on a failure is put down to reading the source; if opening the output
                // file failed, messageRes still names the save step.
                messageRes = item.isAsset() ? R.string.unable_to_set_read_asset
                    : R.string.unable_to_set_download;
                InputStream in;
                // An asset is opened relative to the folder when one is given, e.g. folder "tones"
                // and url "a.mp3" open "tones/a.mp3".
                if (item.isAsset()) {
                    in = getAssets().open(folder != null && folder.length() > 0
                        ? folder + "/" + item.url : item.url);
                } else {
                    in = openRemote(item.url);
                }
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
            } finally {
                out.close();
            }

            messageRes = R.string.unable_to_set_media_store;
            String path = file.getAbsolutePath();
            // The extension is the text after the last dot, lowercased for the MIME lookup, e.g.
            // "Tone.MP3" gives "mp3"; a name with no dot uses the whole name, since lastIndexOf
            // gives -1.
            String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : name);
            // An extension MimeTypeMap does not know puts a null MIME type into the row.
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
            // Only the flag that matches the chosen type is true; music is always false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // getContentUriForPath picks the internal or the external audio collection from where
            // the file's path lies.
            Uri collection = MediaStore.Audio.Media.getContentUriForPath(path);
            // A row left from setting the same file before would block the insert
            resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
            // Runs after the delete, so at most one row points at this path.
            uri = resolver.insert(collection, values);
            if (uri == null) {
                // A null uri becomes an IOException so that it gets the same cleanup and error
                // broadcast as other failures.
                throw new IOException("Media store insert failed for " + path);
            }

            messageRes = R.string.unable_to_set_default;
            // Without permission to write system settings this throws SecurityException, which is
            // caught below and reported with the default-sound message.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(new Intent(ACTION_RINGTONE_SET).putExtra(EXTRA_RINGTONE_TYPE, type));
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            // uri is non-null only once the insert has succeeded, so a row is removed only when
            // this run created it.
            if (uri != null) {
                resolver.delete(uri, null, null);
            }
            // Also removes a partly written copy; if the file was never created this does nothing.
            file.delete();
            broadcast(new Intent(ACTION_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                getString(messageRes, getString(labelRes))));
        }
    }

    private void broadcast(Intent intent) {
        // Because the intent carries CATEGORY_DEFAULT, a receiver's IntentFilter must list that
        // category too or it will not match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The body of a remote file; anything but HTTP 200 is a failed fetch.
     */
    private static InputStream openRemote(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // getResponseCode sends the request, so the timeouts must be set before this call to
        // apply.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            // The connection is closed only on the error path; on success it stays open behind the
            // returned stream, which the caller closes.
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection.getInputStream();
    }
}
