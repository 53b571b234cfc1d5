/*
 * Runnable for Audio629447's failure path: it removes dialog 3 and then shows a long toast saying
 * no track information was found.
 */
package com.solretia.son;

import android.widget.Toast;

/**
 * Tells the user that no track information could be retrieved.
 */
final class Audio629447ToastTask implements Runnable {
	Audio629447ToastTask(final Audio629447 audio) {
		this.audio = audio;
	}

	/**
	 * Closes the progress dialog before the toast, so it does not stay open after the failure.
	 */
	@Override
	public final void run() {
		// Stop the progress display
		audio.removeDialog(3);


		// Let the user know that no information was found
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
				.show();
	}

	final Audio629447 audio;
}
