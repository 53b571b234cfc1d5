/*
 * Removes dialog 3 from the given Audio629461 and shows the unable_to_get_track_info string in a
 * long toast.
 */
package com.solretia.son;

import android.widget.Toast;

final class ErrorToastRunnable
implements Runnable
{
	final Audio629461 audio;
	
	ErrorToastRunnable(Audio629461 audio) {
		this.audio = audio;
	}
	
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
