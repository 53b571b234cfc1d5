/*
 * Describes one playlist track: display text, a uri and a TrackType. The type decides where the
 * track is loaded from and whether the cache may keep it. Track identity rests on the uri alone,
 * so items with different titles but one uri count as the same track. A parcel holds six strings
 * and then the type's enum name, written and read in one fixed order.
 */
package com.solretia.son;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Parcelable, so an item can go into the saved state and into the
 * ringtone intent.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track, spelled in lower case in the track type arrays and the playlist file.
     */
    public enum TrackType {
        /** A file bundled in the assets, named relative to the playlist folder. */
        ASSET,
        /** A remote http(s) file that can be downloaded. */
        FILE,
        /** A live stream URL. It has no end, so it is never downloaded. */
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType fromString(String type) {
            // Locale.US keeps the upper-casing independent of the device locale, e.g. "stream"
            // gives STREAM. A name matching no constant makes valueOf throw
            // IllegalArgumentException.
            return valueOf(type.toUpperCase(Locale.US));
        }
    }

    public String title;
    public String uri;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    /**
     * artist, album and year start null; callers and the parcel creator set them afterwards.
     */
    AudioItem(String title, String uri, String description, TrackType type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    /**
     * A placeholder item. Its uri is null, so it is the same track as no other item.
     */
    public static AudioItem empty() {
        // Typed ASSET, so the placeholder is neither cacheable nor shown as a URL.
        return new AudioItem(null, null, null, TrackType.ASSET);
    }

    /**
     * Only downloadable, non-live items can be saved in the cache.
     */
    public boolean isCacheable() {
        // Only FILE passes both tests: ASSET and STREAM items are never cacheable.
        return !isAsset() && !type.isLiveStream();
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * True when the uri is a URL worth showing, i.e. the item is not an asset.
     */
    public boolean hasUrl() {
        return !isAsset();
    }

    /**
     * Two items are the same track when they have the same uri. Null and the empty item match
     * no track.
     */
    public boolean isSameTrack(AudioItem other) {
        // A null uri on this side gives false even against another null-uri item, so two empty
        // items never count as one track.
        return other != null && uri != null && uri.equals(other.uri);
    }

    /**
     * Like isSameTrack, but either item may be null. Two nulls count as the same.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // a == b covers two nulls and one shared instance. A null a with a non-null b is false,
        // and so are two distinct empty items.
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The write order must match createFromParcel exactly: title, uri, description, artist,
        // album, year, then the type name.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String uri = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // The type is read last, as it was written. valueOf takes the exact constant name that
            // name() wrote, with no case folding as in fromString.
            AudioItem item = new AudioItem(title, uri, description, TrackType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
