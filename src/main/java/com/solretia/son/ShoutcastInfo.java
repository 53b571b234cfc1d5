/*
 * Holds one parsed stream status line as immutable fields, with a shared empty instance for
 * callers that need a value when there is no status.
 */
package com.solretia.son;

/**
 * A stream server's status line (its 7.html page): listener counts, status, bitrate and the song
 * playing.
 */
public class ShoutcastInfo {

    /**
     * All counts and the status are 0, so the empty instance reads as offline.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Not 0 when the stream is online. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /**
     * The arguments come in the order of the fields of the status line.
     */
    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", which is why getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * One shared instance, so callers can recognise it by reference.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Never null; empty when the server sent no title.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
