/*
 * Parcelable value for one track: its URI, text fields and source Type. The helpers derive
 * playback choices from the type, such as hasLink for anything but an asset that has a URI. The
 * item is rebuilt from a Parcel through CREATOR, which must read the fields in the order
 * writeToParcel writes them.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        /** A file bundled in the assets, under the playlist's folder. */
        ASSET,
        /** A file on a server; it can be downloaded into the cache. */
        REMOTE,
        /** A live stream. */
        STREAM;

        public boolean isLive() {
            return this == STREAM;
        }
    }

    /**
     * Its fields are public, so a change to it reaches every caller of empty().
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null, null, null, Type.ASSET);

    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public Type type;

    AudioItem(String uri, String title, String artist, String album, String year, String description,
              Type type) {
        this.uri = uri;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.description = description;
        this.type = type;
    }

    /**
     * The shared item with no URI.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when both are null or equal.
     */
    public static boolean same(AudioItem a, AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    /**
     * The URI trimmed and with its escapes decoded, so "a%20b.mp3" and "a b.mp3" compare alike;
     * null gives "".
     */
    public static String normalizeUri(String uri) {
        return uri == null ? "" : Uri.decode(uri.trim());
    }

    public boolean hasLink() {
        // An asset always gives false, and so does a link type without a non-empty URI.
        return type != Type.ASSET && uri != null && uri.length() > 0;
    }

    public boolean isDownloadable() {
        // Only REMOTE counts; a STREAM has a link but is not downloaded.
        return type == Type.REMOTE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        // Every field takes part, yet hashCode uses only the URI; equal items always share a URI,
        // so the two stay consistent.
        return ObjectUtils.equal(uri, item.uri) && ObjectUtils.equal(title, item.title)
                && ObjectUtils.equal(artist, item.artist) && ObjectUtils.equal(album, item.album)
                && ObjectUtils.equal(year, item.year) && ObjectUtils.equal(description, item.description)
                && type == item.type;
    }

    @Override
    public int hashCode() {
        // A null URI hashes to 0, as the empty item does.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        // The type travels by name and must not be null, since both name() here and valueOf when
        // reading fail on null.
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            // Reads in the order writeToParcel wrote them: the six strings, then the type name.
            return new AudioItem(source.readString(), source.readString(), source.readString(),
                    source.readString(), source.readString(), source.readString(),
                    Type.valueOf(source.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public Type type = Type.ASSET;

        /**
         * Items built here have no artist, album or year, and are assets unless type is set.
         */
        public AudioItem build() {
            return new AudioItem(uri, title, null, null, null, description, type);
        }
    }
}
