/*
 * Removes dialog 3 of an Audio629457 and shows a long toast with unable_to_get_track_info, with
 * the activity as the toast's Context.
 */
package com.solretia.son;

import android.widget.Toast;

final class Audio629457ToastTask
implements Runnable {
    final Audio629457 activity;

    Audio629457ToastTask(Audio629457 audioActivity) {
        this.activity = audioActivity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
