package com.solretia.son;

import android.widget.Toast;

final class Audio629457$19
implements Runnable {
    final Audio629457 this$0;

    Audio629457$19(Audio629457 audioActivity) {
        this.this$0 = audioActivity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
