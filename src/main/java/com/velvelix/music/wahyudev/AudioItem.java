/*
 * Describes one playable track as an immutable value: public final fields filled from a mutable
 * Builder, a shared empty instance, type checks that decide how the track is fetched, and url
 * helpers that compare sources loosely. Parceling writes the seven fields in a fixed order, and
 * CREATOR reads them back in that same order.
 */
package com.velvelix.music.wahyudev;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: where it is (url), what it is called and what kind of source it is.
 * Immutable; made with AudioItem.Builder. Parcelable so it can travel in a Bundle or an Intent.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track; the names are the entries of R.array.Audio515272_track_types.
     */
    public enum AudioItemType {
        ASSET, REMOTE_FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Built from a Builder with nothing set, so every field, type included, is null.
     */
    private static final AudioItem EMPTY = new AudioItem(new Builder());

    public final String url;
    public final String title;
    public final String description;
    public final String album;
    public final String artist;
    public final String year;
    public final AudioItemType type;

    private AudioItem(Builder builder) {
        url = builder.url;
        title = builder.title;
        description = builder.description;
        album = builder.album;
        artist = builder.artist;
        year = builder.year;
        type = builder.type;
    }

    /**
     * The one shared item with nothing set, so callers may compare with ==.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == AudioItemType.ASSET;
    }

    /**
     * Anything not ASSET counts as remote, a null type included.
     */
    public boolean isRemote() {
        return type != AudioItemType.ASSET;
    }

    /**
     * Only plain remote files are downloadable; live streams and assets are not.
     */
    public boolean isDownloadable() {
        return type == AudioItemType.REMOTE_FILE;
    }

    /**
     * The url without its "?query" or "#fragment" part; null stays null.
     */
    public static String baseUrl(String url) {
        if (url == null) {
            return null;
        }
        int end = url.length();
        int query = url.indexOf('?');
        int fragment = url.indexOf('#');
        if (query >= 0) {
            end = query;
        }
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        return url.substring(0, end);
    }

    /**
     * True when both items exist and name the same source, ignoring query, fragment and case.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return false;
        }
        String base = baseUrl(a.url);
        return base != null && base.equalsIgnoreCase(baseUrl(b.url));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Unlike isSame, equals compares every field exactly, so two items with the same url but
        // different titles are not equal.
        return Objects.equals(url, other.url) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(album, other.album)
                && Objects.equals(artist, other.artist) && Objects.equals(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal items hash alike.
        return Objects.hash(url, title, description, album, artist, year, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // The type travels as its name, with null kept as null, so CREATOR can restore it with
        // valueOf.
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in the order writeToParcel wrote them; changing one order without
            // the other shifts every field.
            Builder builder = new Builder();
            builder.url = in.readString();
            builder.title = in.readString();
            builder.description = in.readString();
            builder.album = in.readString();
            builder.artist = in.readString();
            builder.year = in.readString();
            String typeName = in.readString();
            // valueOf throws IllegalArgumentException for a name not in AudioItemType.
            builder.type = typeName == null ? null : AudioItemType.valueOf(typeName);
            // Always a new instance, so an EMPTY item that is parceled comes back as a different
            // object and no longer passes an == check against empty().
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * Collects the fields of an AudioItem; build() makes the item.
     */
    public static class Builder {
        public String url;
        public String title;
        public String description;
        public String album;
        public String artist;
        public String year;
        public AudioItemType type;

        /**
         * Each call makes a new item from the builder's current fields, so one builder can make
         * several items.
         */
        public AudioItem build() {
            return new AudioItem(this);
        }
    }
}
