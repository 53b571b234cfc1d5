package com.solretia.son;

import android.widget.Toast;

/**
 * Displays an error saying that track information could not be retrieved.
 */
final class TrackInfoErrorTask implements Runnable {

    private final Audio629454 audio;

    TrackInfoErrorTask(Audio629454 audio) {

        this.audio = audio;

    }

    @Override
    public final void run() {

        // Get rid of the progress dialog first before doing anything else
        audio.removeDialog(3);

        // Display an error message
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();

    } // end run()

} // end class
