/*
 * Wraps one MediaPlayer and a seekable flag fixed at construction. supports answers true for every
 * action except SEEK_TO, which follows the flag, and getDuration reports -1 instead of asking the
 * player when the flag is false. Release ends use of the player.
 */
package com.solretia.son;

import android.media.MediaPlayer;

/**
 * Drives the prepared MediaPlayer of one source for AudioService. A live stream has no length:
 * it can not seek and has no duration.
 */
class PlaybackController {

    /** What a source may or may not support. */
    enum PlaybackAction { SEEK_TO }

    private final MediaPlayer player;
    private final boolean seekable;

    PlaybackController(MediaPlayer player, boolean seekable) {
        this.player = player;
        this.seekable = seekable;
    }

    boolean supports(PlaybackAction action) {
        return action != PlaybackAction.SEEK_TO || seekable;
    }

    void seekTo(int position) {
        player.seekTo(position);
    }

    void start() {
        player.start();
    }

    void pause() {
        player.pause();
    }

    /** The position in ms. */
    int getPosition() {
        return player.getCurrentPosition();
    }

    /** The length in ms, or -1 for a live stream. */
    int getDuration() {
        // For example, a live stream built with seekable false gives -1 whatever the player holds.
        return seekable ? player.getDuration() : -1;
    }

    void release() {
        player.release();
    }
}
