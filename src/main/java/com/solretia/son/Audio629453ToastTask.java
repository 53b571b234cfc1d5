/*
 * Failure runnable for Audio629453: it closes dialog 3 and then shows a long toast.
 */
package com.solretia.son;

import android.widget.Toast;

final class Audio629453ToastTask implements Runnable {
	final Audio629453 outer;

	Audio629453ToastTask(Audio629453 audio) {
		this.outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
