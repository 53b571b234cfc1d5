package com.solretia.son;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Placeholder so that the model compiles on its own; the playback service replaces it whole.
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
