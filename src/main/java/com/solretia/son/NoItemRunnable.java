/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.solretia.son;

import android.widget.Toast;

final class NoItemRunnable implements Runnable {
	final Audio629448 activity;

	NoItemRunnable(Audio629448 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
