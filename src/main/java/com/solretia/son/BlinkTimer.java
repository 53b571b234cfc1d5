/*
 * Repeats a tick on the main looper every PERIOD_MS: start posts a repeater that runs the tick and
 * then posts itself again, so ticking goes on until stop removes the pending post.
 */
package com.solretia.son;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms between start and stop; the screens use it to
 * blink the time label while playback is paused.
 */
final class BlinkTimer {
    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking, the first tick one period from now; a running timer starts over. */
    void start() {
        // Removing first keeps a second start from leaving two repeaters posted, which would tick
        // twice per period.
        handler.removeCallbacks(repeater);
        handler.postDelayed(repeater, PERIOD_MS);
    }

    void stop() {
        handler.removeCallbacks(repeater);
    }
}
