/*
 * Holds what is known of one cached track: its state, which starts at NONE, the file it was
 * downloaded to, and whether that file is pinned.
 */
package com.solretia.son;

/**
 * One entry of the audio cache map.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        STREAMING,
        PLAYING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    /** The downloaded file, or null or empty when there is none. */
    public String fileName;
    /** True while the downloaded file is kept as the track's cached copy. */
    public boolean pinned;
    public CacheState state = CacheState.NONE;

    /**
     * A blank entry, for when there is no cache map.
     */
    public static CacheItem empty() {
        // Every field keeps its default: NONE state, no file, not pinned.
        return new CacheItem();
    }
}
