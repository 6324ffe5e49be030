/*
 * Keeps the cache records of one cache file, one per url in insertion order, and turns them to and
 * from a JSON file in the app's private storage. Setters create a record on first use; readers
 * never do, and they answer defaults for unknown urls. getItem hands out copies made by
 * CacheItem.copy. Locks are held briefly: JSON is built under the map's lock, while file I/O runs
 * under the class lock, which serializes every read and write of any cache file.
 */
package com.velvelix.music.wahyudev;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records of one cache file, one CacheItem per url. Every method locks the map, so the
 * receivers on the main thread and the background tasks can share it. The files themselves live
 * in one directory on external storage; the map keeps only their bare names.
 */
public class AudioCacheMap {

    /**
     * Told the outcome of a file deletion made for the map's owner.
     */
    public interface CacheListener {
        void onDeleteResult(String keyUri, String cachePath, boolean isDeleted);
    }

    /** A map with no items that nothing owns. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * LinkedHashMap keeps insertion order, so the written JSON lists urls in the order they were
     * first recorded, and a replaced url keeps its place.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    /** Told after each setState, outside the lock. */
    volatile AudioCacheApi.StatusListener statusListener;
    volatile CacheListener cacheListener;

    public AudioCacheMap(CacheListener cacheListener) {
        this.cacheListener = cacheListener;
    }

    /**
     * The cache directory: audio_cache in a folder named after the package on external storage.
     */
    public static String getDirectory() {
        // For example, with this package the result is the external storage root followed by
        // /com.velvelix.music.wahyudev/audio_cache.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                + AudioCacheMap.class.getPackage().getName() + "/audio_cache";
    }

    /** The item for this url, created if missing. The caller holds the lock. */
    private CacheItem obtain(String keyUri) {
        CacheItem item = items.get(keyUri);
        if (item == null) {
            item = new CacheItem();
            items.put(keyUri, item);
        }
        return item;
    }

    public synchronized CacheItem.CacheState getState(String keyUri) {
        CacheItem item = items.get(keyUri);
        // An unknown url reads as NONE without adding a record.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setState(String keyUri, CacheItem.CacheState state) {
        synchronized (this) {
            obtain(keyUri).state = state;
        }

        // Read once into a local, so the null check and the call see the same listener even if
        // another thread replaces it in between.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(keyUri, state);
    }

    public synchronized void setFlag(String keyUri, boolean cached) {
        obtain(keyUri).cached = cached;
    }

    public synchronized void setProgress(String keyUri, int progress) {
        obtain(keyUri).progress = progress;
    }

    public synchronized void setPosition(String keyUri, int position) {
        obtain(keyUri).position = position;
    }

    /**
     * A copy of the item, or an empty item when the url has none.
     */
    public synchronized CacheItem getItem(String keyUri) {
        CacheItem item = items.get(keyUri);
        return item != null ? item.copy() : CacheItem.createEmpty();
    }

    public synchronized boolean contains(String keyUri) {
        return items.containsKey(keyUri);
    }

    public synchronized boolean isCached(String keyUri) {
        CacheItem item = items.get(keyUri);
        return item != null && item.cached;
    }

    /**
     * The full path of the url's file, or an empty string when it has no file name.
     */
    public synchronized String getLocalPath(String keyUri) {
        CacheItem item = items.get(keyUri);
        if (item == null || item.fileName == null || item.fileName.length() == 0)
            return "";

        // For example, a stored fileName "abc_song.mp3" gives getDirectory() + "/abc_song.mp3".
        return getDirectory() + "/" + item.fileName;
    }

    /**
     * Keeps only the part after the last '/', as the file is in the cache directory.
     */
    public synchronized void setLocalPath(String keyUri, String path) {
        // For example, ".../audio_cache/abc_song.mp3" stores "abc_song.mp3". A path without '/'
        // gives lastIndexOf -1, so the whole string is kept.
        obtain(keyUri).fileName = path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * A path in the cache directory for this url: a 64-bit hash of the whole url, so that each url
     * gets its own name, followed by the url's last path segment.
     */
    public String createLocalPath(String keyUri) {
        // Folds the url from this seed, multiplying by 31 per char. Long overflow just wraps, and
        // the result is printed below as 16 hex digits, with negatives shown as their
        // two's-complement bits.
        long hash = 1125899906842597L;
        for (int i = 0; i < keyUri.length(); i++)
            hash = 31 * hash + keyUri.charAt(i);

        String name = Uri.parse(keyUri).getLastPathSegment();
        if (name == null || name.length() == 0)
            name = "audio";
        // For example, "My Song (live).mp3" becomes "My_Song__live_.mp3".
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // Keeps the last 64 chars, so the extension at the end survives.
        if (name.length() > 64)
            name = name.substring(name.length() - 64);

        // Touches no record; the path is stored only once setLocalPath is given it.
        return getDirectory() + "/" + String.format("%016x", hash) + "_" + name;
    }

    /**
     * Adds every item of other, replacing items of the same url, so the changes made in other are
     * kept. No listener is told.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copies under other's lock only, then writes under this map's lock only. The two locks
        // are never held together, so two maps merging into each other cannot deadlock.
        Map<String, CacheItem> copies = new LinkedHashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                copies.put(entry.getKey(), entry.getValue().copy());
        }

        synchronized (this) {
            // putAll replaces same-url items in place; new urls go to the end.
            items.putAll(copies);
        }
    }

    /**
     * Writes the map to the app's private file of this name, as a JSON array with one object per
     * url: url, cached, state, fileName and position.
     */
    void writeFile(Context context, String fileName) throws IOException, JSONException {
        // Built under the map's lock so the array is a consistent snapshot; the slower file write
        // then happens without blocking the map.
        JSONArray array = new JSONArray();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("url", entry.getKey())
                        .put("cached", item.cached)
                        .put("state", item.state.name())
                        .put("fileName", item.fileName)
                        .put("position", item.position));
            }
        }

        // One file is written or read by one task at a time.
        synchronized (AudioCacheMap.class) {
            // Without MODE_APPEND the file's earlier content is replaced.
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(array.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
        }
    }

    /**
     * Reads a map written by writeFile. A missing file throws FileNotFoundException, and an
     * unknown state IllegalArgumentException.
     */
    static AudioCacheMap readFile(Context context, String fileName) throws IOException, JSONException {
        // The file is read in full under the class lock, and parsing happens afterwards, so the
        // lock covers only the I/O.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        synchronized (AudioCacheMap.class) {
            InputStream in = context.openFileInput(fileName);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    bytes.write(buffer, 0, count);
            } finally {
                in.close();
            }
        }

        AudioCacheMap map = new AudioCacheMap(null);
        JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.cached = object.getBoolean("cached");
            // valueOf throws IllegalArgumentException for a name not in CacheState, which
            // AudioCacheLoader reports as ERROR.
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            item.fileName = object.getString("fileName");
            // progress is not in the file, so it is not restored.
            item.position = object.getInt("position");
            // A url repeated in the file keeps the values of its last object.
            map.items.put(object.getString("url"), item);
        }
        return map;
    }
}
