/*
 * Keeps a playlist: its items, the current item index, the play position and the repeat and
 * shuffle modes. PlaylistBuilder collects tracks, possibly on a worker thread that the main thread
 * can cancel, and build() turns it into a Playlist. PlaylistLoader fills a builder from a JSON
 * file, which the Playlist(loader, context) constructor then uses, and it writes a playlist back
 * in the same key layout. moveNext and movePrevious step through shuffleOrder when shuffling and
 * through the item order otherwise, and they rebuild the order whenever its size no longer matches
 * the items. checkState lets callers assert they are on the main thread.
 */
package com.velvelix.music.wahyudev;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with the current track, the repeat and shuffle modes and the play
 * order used when shuffling. Made by PlaylistBuilder, or from a file read by PlaylistLoader. The
 * screen and the player service share one instance, so it is only touched on the main thread.
 */
public class Playlist {

    /**
     * Read by moveNext only for automatic advances. A manual advance always wraps.
     */
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Decides whether playPosition and trackAt map indexes through shuffleOrder or use them
     * directly.
     */
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    /**
     * MANUAL: the user asked for the next track. AUTOMATIC: the current track ended.
     */
    public enum TrackAdvance {
        MANUAL, AUTOMATIC
    }

    /**
     * The only field isSameAs compares.
     */
    public String id;
    public String name;
    public String folder;
    /**
     * Never null after the constructor, which copies the builder's list or starts an empty one.
     */
    public List<AudioItem> items;
    /**
     * A permutation of the item indexes: the play order while shuffleMode is SHUFFLE.
     */
    public List<Integer> shuffleOrder;
    public RepeatMode repeatMode;
    public ShuffleMode shuffleMode;
    public ExpandMode expandMode;
    public long timestamp;
    public String managerClassName;
    public AudioService.ServiceState state = AudioService.ServiceState.Stopped;
    /**
     * An index into items, not a position in the play order. The two differ while shuffling.
     */
    public int currentTrackIndex;
    /**
     * Play position in the current track, in milliseconds.
     */
    public int playbackPosition;

    /**
     * Builds the list from what the loader read from the playlist file.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // Uses the builder that the loader filled during a successful load.
        this(loader.read);
    }

    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        name = builder.name;
        folder = builder.folder;
        // Copying the list means later changes to the builder's lists do not reach this playlist.
        items = builder.items == null ? new ArrayList<AudioItem>() : new ArrayList<>(builder.items);
        shuffleOrder = builder.shuffleOrder == null ? new ArrayList<Integer>() : new ArrayList<>(builder.shuffleOrder);
        repeatMode = builder.repeatMode;
        shuffleMode = builder.shuffleMode;
        expandMode = builder.expandMode;
        timestamp = builder.timestamp;
        managerClassName = builder.managerClassName;
        playbackPosition = builder.playbackPosition;
        // An index that no longer fits (the list was expanded to fewer tracks) falls back to the
        // first track.
        currentTrackIndex = isValidIndex(builder.currentTrackIndex) ? builder.currentTrackIndex : 0;
        // Only the size is checked. For example, a builder with 4 items and no stored order gets a
        // new random permutation of 0 to 3, while a stored order of the right size is kept as it
        // is.
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder.size() != items.size()) {
            shuffle();
        }
    }

    public int size() {
        // Guards against items being set to null through the public field.
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * The item at index, or null when there is none.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    /**
     * The current track's index, -1 for an empty list.
     */
    public int getCurrentIndex() {
        // Returns the stored index as it is when items exist. It can be out of range if the public
        // field was set directly.
        return size() == 0 ? -1 : currentTrackIndex;
    }

    /**
     * Invalid indexes are ignored.
     */
    public void setCurrentIndex(int index) {
        // For example, setCurrentIndex(-1) or an index at size() leaves the current track
        // unchanged.
        if (isValidIndex(index)) {
            currentTrackIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // Always false for an empty list, because no index is valid.
        return isValidIndex(index) && index == getCurrentIndex();
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    /**
     * Moves to the next track in play order. A manual move wraps at the end. When a track ended,
     * ONE_TRACK stays on it, ALL_TRACKS wraps, and OFF returns false at the end without moving.
     * Returns true when there is a track to play.
     */
    public boolean moveNext(TrackAdvance advance) {
        // An empty list cannot move and reports nothing to play.
        int count = size();
        if (count == 0) {
            return false;
        }
        // The index is left unchanged, so the same track plays again.
        if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // Example: with shuffleOrder [2, 0, 1] and current track 0, the play position is 1, the
        // next position is 2 and the next track is 1. A current index missing from the order gives
        // -1 + 1 = 0, the first track in play order.
        int position = playPosition(currentTrackIndex) + 1;
        if (position >= count) {
            // An automatic advance at the end with repeat OFF leaves the current index unchanged.
            if (advance == TrackAdvance.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // A manual advance, or ALL_TRACKS, wraps to the start of the play order.
            position = 0;
        }
        currentTrackIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, wrapping from the first to the last.
     */
    public boolean movePrevious() {
        int count = size();
        if (count == 0) {
            return false;
        }
        // Example: sequential mode with the current track 0 gives -1, which wraps to count - 1,
        // the last track.
        int position = playPosition(currentTrackIndex) - 1;
        currentTrackIndex = trackAt(position < 0 ? count - 1 : position);
        return true;
    }

    /**
     * Makes a new random play order.
     */
    public void shuffle() {
        // Builds the identity order 0 to size()-1 and then permutes it, so every item index
        // appears exactly once.
        List<Integer> order = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        // Uses the default random source, so each call gives a new order.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Where the track index stands in play order (-1 when it is not there).
     */
    private int playPosition(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        // A missing order or a size mismatch after items change triggers a new shuffle, so trackAt
        // can index the order safely.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        // Returns -1 when the index is not in the order, which the callers treat as one step
        // before the first position.
        return shuffleOrder.indexOf(index);
    }

    private int trackAt(int position) {
        // Callers pass positions from 0 to size()-1 after playPosition has checked the order, so
        // the get stays in range.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    /**
     * Same playlist when the ids match.
     */
    public boolean isSameAs(Playlist other) {
        // A playlist with a null id never matches, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Throws IllegalStateException when called off the main thread.
     */
    public static void checkState() {
        // Compares the calling thread's looper with the main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlist used off the main thread");
        }
    }

    /**
     * True when the app has a playlist manager for this screen: a class named after the
     * context's class plus "_PlaylistManager", declared as a service in the manifest.
     */
    public static boolean isExpandable(Context context) {
        // Example: a context of class com.example.Main looks for com.example.Main_PlaylistManager.
        String managerName = context.getClass().getName() + "_PlaylistManager";
        try {
            // The class must load and the component must be declared in the manifest. Either
            // failure returns false.
            Class.forName(managerName);
            context.getPackageManager().getServiceInfo(new ComponentName(context, managerName), 0);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Collects a playlist's fields and tracks; build() makes the Playlist. The manager's worker
     * thread fills it while the main thread may cancel it.
     */
    public static class PlaylistBuilder {

        /**
         * PENDING until tracks are added, RUNNING while adding, DONE after build. CANCELLED
         * overrides the others and is never replaced.
         */
        public enum Status {
            PENDING, RUNNING, DONE, CANCELLED
        }

        public String id;
        public String name;
        public String folder;
        public List<AudioItem> items = new ArrayList<>();
        public List<Integer> shuffleOrder;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public long timestamp;
        public String managerClassName;
        public int currentTrackIndex;
        public int playbackPosition;
        /**
         * Volatile so a cancel() from the main thread is seen by the worker's loop checks.
         */
        public volatile Status status = Status.PENDING;

        public PlaylistBuilder(Context context) {
            // Sets only managerClassName. id, name and the lists other than items stay at their
            // defaults.
            managerClassName = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track per entry of the parallel arrays; types are AudioItemType names. Stops
         * early when cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A builder that is already cancelled stays CANCELLED.
            if (!isCancelled()) {
                status = Status.RUNNING;
            }
            // Recreates the list if a caller set the public field to null.
            if (items == null) {
                items = new ArrayList<>(files.length);
            }
            // The cancel check runs per track, so tracks added before a cancel stay in items.
            // titles, descriptions and types must be at least as long as files, and an unknown
            // type name makes valueOf throw IllegalArgumentException.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Builder item = new AudioItem.Builder();
                item.url = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.type = AudioItem.AudioItemType.valueOf(types[i]);
                items.add(item.build());
            }
            // Stamped even when the loop stopped early on a cancel.
            timestamp = System.currentTimeMillis();
            return this;
        }

        public void cancel() {
            status = Status.CANCELLED;
        }

        public boolean isCancelled() {
            return status == Status.CANCELLED;
        }

        public Playlist build() {
            // build() still works after a cancel and returns the tracks collected so far. It only
            // skips marking DONE.
            if (!isCancelled()) {
                status = Status.DONE;
            }
            return new Playlist(this);
        }
    }

    /**
     * Reads a playlist from a JSON file in the app's files dir, or writes one. state may be set
     * to CANCELLED from another thread.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING, RUNNING, DONE, ERROR, CANCELLED
        }

        /**
         * Volatile so a cancel from another thread is seen by isCancelled.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file was saved.
         */
        public long timestamp;
        private final Playlist playlist;
        /**
         * Set only at the end of a successful parse, so it stays unset after an ERROR.
         */
        private PlaylistBuilder read;

        public PlaylistLoader() {
            playlist = null;
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Reads filename with context.openFileInput. A missing file throws FileNotFoundException,
         * one that does not parse IOException; both leave state ERROR.
         */
        public void load(Context context, String filename) throws IOException {
            // Moves to RUNNING on every call, replacing whatever state was there, including
            // CANCELLED.
            state = LoaderState.RUNNING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // openFileInput throws FileNotFoundException for a missing file, and the
                // IOException catch below turns that into ERROR.
                InputStream in = context.openFileInput(filename);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // Decodes as UTF-8, matching the encoding that save writes.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // optString with a null fallback makes absent keys come back as null. Those are
                // the keys save leaves out when the value is null.
                PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("name", null));
                builder.folder = json.optString("folder", null);
                // items, the three mode names, currentTrackIndex, playbackPosition, shuffleOrder
                // and timestamp are required. A missing one throws JSONException, which becomes an
                // IOException.
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject entry = items.getJSONObject(i);
                    AudioItem.Builder item = new AudioItem.Builder();
                    item.url = entry.optString("url", null);
                    item.title = entry.optString("title", null);
                    item.description = entry.optString("description", null);
                    item.album = entry.optString("album", null);
                    item.artist = entry.optString("artist", null);
                    item.year = entry.optString("year", null);
                    // An unknown type name throws IllegalArgumentException, which the multi-catch
                    // turns into an IOException as well.
                    item.type = AudioItem.AudioItemType.valueOf(entry.getString("type"));
                    builder.items.add(item.build());
                }
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                builder.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                builder.managerClassName = json.optString("managerClassName", null);
                builder.currentTrackIndex = json.getInt("currentTrackIndex");
                builder.playbackPosition = json.getInt("playbackPosition");
                JSONArray order = json.getJSONArray("shuffleOrder");
                builder.shuffleOrder = new ArrayList<>(order.length());
                for (int i = 0; i < order.length(); i++) {
                    builder.shuffleOrder.add(order.getInt(i));
                }
                builder.timestamp = json.getLong("timestamp");
                // Exposes the saved time to callers without building the playlist.
                timestamp = builder.timestamp;
                read = builder;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.ERROR;
                throw new IOException("Playlist file " + filename + " does not parse", e);
            } catch (IOException e) {
                state = LoaderState.ERROR;
                throw e;
            }
            // A cancel that arrived during the read keeps CANCELLED, even though the builder was
            // already stored.
            if (!isCancelled()) {
                state = LoaderState.DONE;
            }
        }

        /**
         * Writes the playlist as JSON, stamped with the time of the save.
         */
        public void save(DataOutputStream out) throws IOException {
            try {
                // Set before the JSON is built, so the file and this loader hold the same time.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                // Requires the loader made with a playlist. put() with a null value leaves the key
                // out, and load reads it back as null.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("url", item.url);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("type", item.type.name());
                    // put() leaves out null values, so album, artist and year appear only when set.
                    entry.put("album", item.album);
                    entry.put("artist", item.artist);
                    entry.put("year", item.year);
                    items.put(entry);
                }
                json.put("items", items);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("expandMode", playlist.expandMode.name());
                json.put("managerClassName", playlist.managerClassName);
                json.put("currentTrackIndex", playlist.currentTrackIndex);
                // Written even when not shuffling, because load requires the key.
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                json.put("playbackPosition", playlist.playbackPosition);
                json.put("timestamp", timestamp);
                // Encoded as UTF-8, matching load's decoding.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // Wraps the JSON failure so callers see only IOException, as they do from load.
                throw new IOException("Playlist " + playlist.id + " cannot be written", e);
            }
        }
    }
}
