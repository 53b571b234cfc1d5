/*
 * Records that one audio cache entry has been downloaded. It runs as a foreground IntentService,
 * which handles one request at a time on its worker thread. A SET_DOWNLOADED intent names a cache
 * file, a key and a path. The file's map is taken from AudioCacheService's memory, else loaded
 * from storage, else started empty at the default size. The key is then marked downloaded at that
 * path and the whole map is saved. The outcome goes out as a local broadcast whose action ends in
 * SAVED or ERROR.
 */
package com.solretia.son;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.solretia.son.CacheItem.CacheState;

import org.json.JSONException;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, one that
 * AudioCacheService does not have selected, and saves that file. The reply (SAVED or ERROR)
 * carries the request's extras back. It is started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.solretia.son.AudioCacheUpdater.action.SET_DOWNLOADED";

    /** Its own id, so the download notification stays up while the updater runs. */
    private static final int NOTIFICATION_ID = AudioCacheUpdater.class.getName().hashCode();

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start through startForegroundService asks for this.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
        // super queues the intent for onHandleIntent on the worker thread and returns the
        // IntentService restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a reply broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;

        String fileName = intent.getStringExtra("com.solretia.son.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String result = "SAVED";
        try {
            // The file's map in memory if the service still has it, else the one saved.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null) {
                cacheMap = AudioCacheLoader.load(this, fileName);
            }
            // Neither the service nor storage had this file, so a fresh map at the default size
            // takes the entry.
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // Path, downloaded flag and state are all set on the map before the single save, so
            // they are written together.
            cacheMap.setPath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
            cacheMap.setDownloaded(key, true);
            cacheMap.setStatus(key, CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, fileName, cacheMap);
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.solretia.son.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply carries every extra of the request, key and file name included, so a receiver
        // can tell which entry it answers.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
