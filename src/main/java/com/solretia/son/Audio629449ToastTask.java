/*
 * Failure runnable for Audio629449: dialog 3 is removed first, so only the toast about missing
 * track info remains on screen.
 */
package com.solretia.son;

import android.widget.Toast;

    /**
     * Closes dialog 3 and shows a long Toast (duration 1 is Toast.LENGTH_LONG).
     */
    final class Audio629449ToastTask
        implements Runnable {

        final Audio629449 owner;

        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        Audio629449ToastTask(Audio629449 audio629449) {
            owner = audio629449;
        }
    }
