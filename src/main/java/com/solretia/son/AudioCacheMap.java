/*
 * Holds one cache file's entries in an access-ordered LinkedHashMap whose removeEldestEntry trims
 * it to maxEntries, deleting the evicted entry's file. Setters go through entry(), which adds
 * unknown keys, so any write can push out the eldest entry; getters use get, which also refreshes
 * recency. toJson and fromJson keep the order from least to most recent, and changeStatus reports
 * each state write to statusListener.
 */
package com.solretia.son;

import android.net.Uri;
import android.os.Environment;

import com.solretia.son.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache file, by track URI: the path of the track's file, a value (the saved
 * playback position), the state and the downloaded flag. It keeps the maxEntries most recently
 * used entries; an entry pushed out has its file deleted, reported to deleteListener. The service,
 * its helper services and the screens' sync tasks use it from several threads, so every access is
 * synchronized.
 */
public class AudioCacheMap {

    /**
     * Gets the key, the path and File.delete's result for each file removed on eviction.
     */
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /** Stands for "no map"; the service replaces it with a real one. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * changeStatus calls it on every status write, changed or not, while this map's lock is held.
     */
    ServiceHolder.StatusListener statusListener;
    /**
     * Read at eviction time, so a listener set after construction is used. fromJson builds maps
     * without one.
     */
    DeleteListener deleteListener;
    private final Map<String, Entry> entries;

    /**
     * merge moves these objects into another map without copying them.
     */
    private static class Entry {
        String path = "";
        int value;
        CacheState state = CacheState.NONE;
        boolean downloaded;
    }

    public AudioCacheMap(final int maxEntries, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // In access order, so the eldest entry is the least recently used one.
        entries = new LinkedHashMap<String, Entry>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest) {
                // Example: with maxEntries 2, adding a third key makes size 3, so the least
                // recently used entry goes. With 0, as for EMPTY, each new entry is dropped at
                // once.
                if (size() <= maxEntries)
                    return false;

                String path = eldest.getValue().path;
                File file = new File(path);
                // With an empty path or no file there is nothing to delete and the listener is not
                // called, but the entry is still removed.
                if (path.length() > 0 && file.exists()) {
                    boolean success = file.delete();
                    if (AudioCacheMap.this.deleteListener != null)
                        AudioCacheMap.this.deleteListener.onDeleteResult(eldest.getKey(), path, success);
                }
                return true;
            }
        };
    }

    /** Builds a map from the text of toJson, least recently used entry first. */
    static AudioCacheMap fromJson(String json) throws JSONException {
        // Each JSON object goes through entry() in order, so the last one becomes most recently
        // used and a repeated key overwrites its earlier fields. Past the default size, the first
        // entries are evicted and their files are deleted without any report.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            Entry entry = cacheMap.entry(object.getString("key"));
            entry.path = object.getString("path");
            entry.value = object.getInt("value");
            entry.state = CacheState.valueOf(object.getString("state"));
            entry.downloaded = object.getBoolean("downloaded");
        }
        return cacheMap;
    }

    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        // Iterating leaves the order unchanged, so the array runs from least to most recently
        // used.
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            Entry entry = e.getValue();
            array.put(new JSONObject()
                    .put("key", e.getKey())
                    .put("path", entry.path)
                    .put("value", entry.value)
                    .put("state", entry.state.name())
                    .put("downloaded", entry.downloaded));
        }
        return array.toString();
    }

    /**
     * Either way the key becomes most recently used, and a new key may evict the eldest.
     */
    private Entry entry(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            entry = new Entry();
            entries.put(key, entry);
        }
        return entry;
    }

    private void changeStatus(String key, Entry entry, CacheState status) {
        entry.state = status;
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    /** Takes in the other map's entries; where both hold a key, the other's entry wins. */
    synchronized void merge(AudioCacheMap other) {
        // The other map's entries are put in its own order, so its newest key stays newest here.
        // Each put may evict an entry of this map and delete its file.
        synchronized (other) {
            for (Map.Entry<String, Entry> e : other.entries.entrySet()) {
                entries.put(e.getKey(), e.getValue());
            }
        }
    }

    synchronized void setValueAndStatus(String key, int value, CacheState status) {
        Entry entry = entry(key);
        entry.value = value;
        changeStatus(key, entry, status);
    }

    synchronized void setValue(String key, int value) {
        entry(key).value = value;
    }

    synchronized void setStatus(String key, CacheState status) {
        changeStatus(key, entry(key), status);
    }

    /**
     * An unknown key gives NONE without being added.
     */
    synchronized CacheState getStatus(String key) {
        Entry entry = entries.get(key);
        return entry != null ? entry.state : CacheState.NONE;
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    synchronized boolean isDownloaded(String key) {
        Entry entry = entries.get(key);
        return entry != null && entry.downloaded;
    }

    /**
     * A key gives its entry's path. Any other name is taken as a file name in getDirectory(): the
     * screens pass back CacheItem.fileName.
     */
    synchronized String getPath(String key) {
        Entry entry = entries.get(key);
        return entry != null ? entry.path : getDirectory() + "/" + key;
    }

    synchronized void setPath(String key, String path) {
        entry(key).path = path;
    }

    /**
     * Makes a new empty file in getDirectory() (which must exist), with the extension of the
     * key's last path segment, and gives its path, or "" when it cannot be made.
     */
    String generatePath(String key) {
        // Example: a last segment 'track.ogg' gives the suffix '.ogg', while 'track' or '.ogg'
        // gives null, which createTempFile turns into '.tmp'. The path is only returned, not
        // stored.
        String name = Uri.parse(key).getLastPathSegment();
        String suffix = name != null && name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.')) : null;
        try {
            return File.createTempFile("audio", suffix, new File(getDirectory())).getAbsolutePath();
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * The app's cache folder on external storage, the folder Context.getExternalCacheDir() names.
     * The map is made without a Context (the service makes one in a field initializer), so the
     * folder is built from Environment; ConnectivityUtils.isAvailable() tells whether it is
     * usable.
     */
    String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.solretia.son/cache";
    }

    /** A copy of the entry, or an empty item for an unknown key. */
    synchronized CacheItem getItem(String key) {
        CacheItem item = CacheItem.empty();
        Entry entry = entries.get(key);
        if (entry != null) {
            // Only the last part of the path is kept, so an empty path gives an empty fileName.
            item.fileName = new File(entry.path).getName();
            item.pinned = entry.downloaded;
            item.state = entry.state;
        }
        return item;
    }

    synchronized boolean contains(String key) {
        // containsKey does not change the access order, unlike get.
        return entries.containsKey(key);
    }

    /** The name of the key's file in getDirectory(), or "" when it has none. */
    synchronized String getFileName(String key) {
        Entry entry = entries.get(key);
        return entry != null ? new File(entry.path).getName() : "";
    }
}
