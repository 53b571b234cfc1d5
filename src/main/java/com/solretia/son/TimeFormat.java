/*
 * Turns a millisecond count into the minutes-and-seconds text the time labels show.
 */
package com.solretia.son;

import java.util.Locale;

/**
 * Formats playback times for the time labels.
 */
final class TimeFormat {
    private TimeFormat() {
    }

    /** Milliseconds as minutes and seconds, "0:00" style. */
    static String format(int ms) {
        // Milliseconds are truncated to whole seconds. For example, 125900 ms gives 125 s and
        // "2:05". Minutes never roll over into hours, so 3600000 ms gives "60:00".
        int seconds = ms / 1000;
        // Locale.US keeps ASCII digits whatever the device locale is.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
