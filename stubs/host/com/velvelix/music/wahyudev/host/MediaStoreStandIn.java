// Stands in for the device's media library: the "media" provider that MediaStore's audio collections name.
package com.velvelix.music.wahyudev.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Keeps audio rows in an in-memory SQLite table, for any audio collection uri
 * (content://media/internal|external/audio/media) or one row's uri (collection/&lt;id&gt;). Answers
 * insert, query and delete for the columns the app writes: _data, title, mime_type and the
 * is_ringtone, is_notification, is_alarm, is_music flags. AppHost registers it for authority "media".
 */
public class MediaStoreStandIn extends ContentProvider {

    private static final String TABLE = "audio";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (" + MediaStore.MediaColumns._ID + " INTEGER PRIMARY KEY, "
            + MediaStore.MediaColumns.DATA + " TEXT UNIQUE, " + MediaStore.MediaColumns.TITLE + " TEXT, "
            + MediaStore.MediaColumns.MIME_TYPE + " TEXT, " + MediaStore.Audio.AudioColumns.IS_RINGTONE + " INTEGER, "
            + MediaStore.Audio.AudioColumns.IS_NOTIFICATION + " INTEGER, "
            + MediaStore.Audio.AudioColumns.IS_ALARM + " INTEGER, " + MediaStore.Audio.AudioColumns.IS_MUSIC + " INTEGER)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insert, update and delete never call notifyChange here, so a ContentObserver on an audio
        // uri is told nothing. MediaStore notifies its observers, and it also fills columns such
        // as the duration from the file, which this table leaves empty.
        long id = db.insert(TABLE, null, values);
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Internal and external uris read and write this one table. MediaStore keeps each volume's
        // rows apart.
        return db.query(TABLE, projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(TABLE, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(TABLE, values, where(uri, selection), args(uri, selectionArgs));
    }

    /** A row's mime_type for a row uri, the collection's type otherwise. */
    @Override
    public String getType(Uri uri) {
        if (!isRow(uri)) {
            return MediaStore.Audio.Media.CONTENT_TYPE;
        }
        Cursor cursor = query(uri, new String[] {MediaStore.MediaColumns.MIME_TYPE}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** A row uri ends in its id: content://media/internal/audio/media/3 */
    private static boolean isRow(Uri uri) {
        return uri.getLastPathSegment().matches("\\d+");
    }

    /** A row uri adds "_id=?" to the selection. */
    private static String where(Uri uri, String selection) {
        if (!isRow(uri)) {
            return selection;
        }
        String byId = MediaStore.MediaColumns._ID + "=?";
        return selection == null ? byId : "(" + selection + ") AND " + byId;
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (!isRow(uri)) {
            return selectionArgs;
        }
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 0, count);
        }
        args[count] = uri.getLastPathSegment();
        return args;
    }
}
