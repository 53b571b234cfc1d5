/*
 * Carries four text tags of a track from a metadata lookup to a screen.
 */
package com.solretia.son;

/**
 * Tags read from a track file. Any field may be null, which counts as empty.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
