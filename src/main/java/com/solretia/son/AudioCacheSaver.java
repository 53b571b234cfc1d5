/*
 * An IntentService, started in the foreground, that writes a registered AudioCacheMap to a file.
 * onStartCommand calls startForeground on each start before the intent is queued. On the worker
 * thread, onHandleIntent looks up the map for EXTRA_FILENAME, has save write its toJson text as
 * UTF-8, and broadcasts the result locally.
 */
package com.solretia.son;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Saves the cache map registered with AudioCacheService under FILENAME to that file in the files
 * folder, and replies SAVED or ERROR with FILENAME. It is started in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    /** Its own id, so the download notification stays up while the saver runs. */
    private static final int NOTIFICATION_ID = AudioCacheSaver.class.getName().hashCode();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    static void save(Context context, String fileName, AudioCacheMap cacheMap) throws IOException, JSONException {
        // Files.write creates or replaces the whole file, so each save overwrites the earlier
        // content, which load later reads back.
        Files.write(context.getFileStreamPath(fileName).toPath(), cacheMap.toJson().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start through startForegroundService asks for this.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        // The parent queues the intent for onHandleIntent and stops the service once the queue is
        // empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        // ERROR also covers a name with no registered map, when there is nothing to write.
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                save(this, fileName, cacheMap);
                result = "SAVED";
            } catch (IOException | JSONException e) {
            }
        }
        Intent reply = new Intent("com.solretia.son.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike AudioCacheLoader, only FILENAME is copied into the reply.
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
