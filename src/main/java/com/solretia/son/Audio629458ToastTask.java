/*
 * Removes dialog 3 of an Audio629458 and shows a long toast with unable_to_get_track_info, using
 * the activity as Context.
 */
package com.solretia.son;

import android.widget.Toast;

final class Audio629458ToastTask implements Runnable {
	final Audio629458 activity;

	Audio629458ToastTask(Audio629458 audio629458) {
		this.activity = audio629458;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
