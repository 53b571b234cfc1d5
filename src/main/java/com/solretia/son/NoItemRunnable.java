package com.solretia.son;

import android.widget.Toast;

final class NoItemRunnable implements Runnable {
	final Audio629448 this$0;

	NoItemRunnable(Audio629448 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
