/*
 * Declares the cache operations a bound client may call, all keyed by track URI. They cover each
 * track's stored value, status and downloaded flag, starting and cancelling downloads, deleting a
 * cached file, and finding cache paths.
 */
package com.solretia.son;

import android.app.PendingIntent;

import com.solretia.son.CacheItem.CacheState;

/**
 * What a bound client may ask of the audio cache. Keys are track URIs.
 */
public interface ServiceHolder {

    interface StatusListener {
        void onStatusChanged(String key, CacheState status);
    }

    void selectFile(String fileName);

    /**
     * Sets the value and the status in one call.
     */
    void setItemValueStatus(String key, int value, CacheState status);

    /** The value is the track's saved playback position. */
    void setItemValue(String key, int value);

    void setItemStatus(String key, CacheState status);

    /** The flag tells whether the track's file is downloaded. */
    void setItemFlag(String key, boolean flag);

    boolean download(String key);

    /**
     * Besides the key, it takes an overwrite flag and an autoplay flag with the PendingIntent that
     * goes with autoplay.
     */
    boolean requestDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String key);

    boolean deleteCached(String key);

    String getCacheDirectory();

    CacheItem getCacheItem(String key);

    boolean containsItem(String key);

    boolean isDownloaded(String key);

    /** A key gives its file's path; any other name is taken as a file in the cache directory. */
    String getItemPath(String key);

    String getItemFile(String key);
}
