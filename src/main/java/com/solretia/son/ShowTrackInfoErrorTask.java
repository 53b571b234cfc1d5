/*
 * Closes the loading dialog on the activity and shows a long toast saying the track info could not
 * be fetched.
 */
package com.solretia.son;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable {
	ShowTrackInfoErrorTask(Audio629452 activity) {
		this.activity = activity;
	}

	final Audio629452 activity;

	@Override
	public final void run() {
		// 3: loading dialog
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
