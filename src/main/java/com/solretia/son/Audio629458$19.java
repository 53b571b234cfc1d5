package com.solretia.son;

import android.widget.Toast;

final class Audio629458$19 implements Runnable {
	final Audio629458 this$0;

	Audio629458$19(Audio629458 audio629458) {
		this.this$0 = audio629458;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
