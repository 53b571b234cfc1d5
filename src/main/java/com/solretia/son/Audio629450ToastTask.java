/*
 * Runnable that closes the owner's dialog with id 3 and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.solretia.son;

import android.widget.Toast;

final class Audio629450ToastTask implements Runnable {
    final Audio629450 owner;

    Audio629450ToastTask(Audio629450 audio629450) {
        owner = audio629450;
    }

    @Override // java.lang.Runnable
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
