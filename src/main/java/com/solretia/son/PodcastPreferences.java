/*
 * Reads the player type from the podcast preferences file, falling back to STREAM.
 */
package com.solretia.son;

import android.content.Context;

/**
 * The user's settings for podcast playback.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The player type kept under PLAYER_TYPE, STREAM when none is kept. */
    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.solretia.son.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
