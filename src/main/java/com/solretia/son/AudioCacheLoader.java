/*
 * An IntentService that reads one cache file on its worker thread. onHandleIntent takes the name
 * from EXTRA_FILENAME, and load turns the file's UTF-8 JSON into an AudioCacheMap through
 * AudioCacheMap.fromJson. A map that loads is registered with AudioCacheService, and the outcome
 * becomes the last part of a local broadcast action.
 */
package com.solretia.son;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Loads the cache map saved under FILENAME in the files folder and registers it with
 * AudioCacheService under that name. The reply (LOADED, FILE_NOT_FOUND or ERROR) carries the
 * request's extras back, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** The map saved under fileName, or null when there is no such file. */
    static AudioCacheMap load(Context context, String fileName) throws IOException, JSONException {
        File file = context.getFileStreamPath(fileName);
        if (!file.exists())
            return null;

        // Reads the whole file at once. A JSONException from malformed text passes up to
        // onHandleIntent.
        return AudioCacheMap.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap cacheMap = load(this, fileName);
            if (cacheMap != null) {
                AudioCacheService.registerCacheMap(fileName, cacheMap);
                result = "LOADED";
            } else {
                result = "FILE_NOT_FOUND";
            }
        } catch (IOException | JSONException e) {
            // IO and JSON failures both end as ERROR, and nothing is registered then.
            result = "ERROR";
        }
        Intent reply = new Intent("com.solretia.son.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied into the reply, so receivers can match the reply to
        // its request by FILENAME or any other extra.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
