/*
 * Runs playlist loading, expanding and saving as queued background work, one intent at a time, and
 * reports each outcome through local broadcasts. A LOAD reads a playlist file through a
 * PlaylistLoader. An EXPAND builds a larger playlist from the last one plus four string-array
 * resources. A SAVE writes the last playlist to a file. LOAD and EXPAND store their result in the
 * static lastPlaylist, which EXPAND and SAVE read, so a LOAD or setLastPlaylist must come first.
 * Each step writes a PlaylistStatus to a field and to shared preferences, and the static query
 * methods read it back without a running instance, while CANCEL is acted on in onStartCommand,
 * outside the work queue.
 */
package com.solretia.son;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio629449_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and set by LOAD, EXPAND and setLastPlaylist; it stays null until
     * one of those has run in this process.
     */
    private static Playlist lastPlaylist;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the value last written to shared preferences; broadcastError and the not-loaded
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save, because savePlaylist replaces it;
     * onStartCommand and onDestroy mark it cancelled from the main thread while the worker thread
     * uses it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by a CANCEL intent and never cleared in this class, so for the rest of this instance's
     * life a LOAD reports CANCELLED_LOADING and an EXPAND takes its cancelled branch.
     */
    private volatile boolean cancelled;

    public Audio629449_PlaylistManager() {
        super("Audio629449_PlaylistManager");
    }

    /**
     * Without the max-age extra, onHandleIntent would apply its one-day default, so intents built
     * here never report STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent("com.solretia.son.Audio629449.PlaylistManager.action.LOAD", null, context, Audio629449_PlaylistManager.class);
        loadIntent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.solretia.son.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l); // 0 disables the age check
        return loadIntent;
    }

    /**
     * Returns the loaded playlist, or null on failure, cancel or a stale file. Every outcome
     * except a cancel leaves a status behind (FRESH, STALE, NOT_FOUND or ERROR_LOADING), and
     * onHandleIntent later sends that status in its not-loaded broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // This local shadows the field; it stays null on success and on cancel, so the final
        // setStatus is skipped in both cases.
        PlaylistStatus status = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // The do-while(false) lets each check break out to the shared status write after
                // the try block.
                do {
                    // A failed or cancelled loader leaves with no playlist. A failed one writes
                    // ERROR_LOADING; a cancelled one writes no status here.
                    if (loader.isFailed()) status = PlaylistStatus.ERROR_LOADING;
                    if (loader.isFailed() || loader.isCancelled()) break;
                    // The clock is read before load(). Example: maxAge 86400000 and a timestamp
                    // 90000000 ms earlier gives an age above the limit, so the result is STALE.
                    long age = currentTimeMillis - loader.timestamp;
                    // A positive maximum age rejects playlists that are too old
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        status = PlaylistStatus.STALE;
                        break;
                    }
                    playlist = loader.toPlaylist(this);

                    // FRESH is written before AudioService is notified; lastPlaylist is updated
                    // only afterwards, in onHandleIntent.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } while (false);
            } catch (FileNotFoundException fnfe) {
                status =  PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            if (status != null) {
                setStatus(status);
            }
        }
        return playlist;
    }

    /**
     * If the key is absent the result is UNKNOWN; a stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = context.getSharedPreferences("com.solretia.son.Audio629449.PlaylistManager", MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains("STATUS")) {
            // Get saved status
            status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Shared prefix of this service's action and broadcast strings; the extra keys use a different
     * prefix and do not start with it.
     */
    public static String getActionPrefix() {
        return "com.solretia.son.Audio629449.PlaylistManager.";
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * status goes from SAVING to SAVED or ERROR_SAVING, and each end state is followed by its
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field here is why onDestroy checks for SAVING before it cancels
            // the loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                PlaylistStatus status = PlaylistStatus.ERROR_SAVING;
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(status);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change in this class goes through here, so the field and the preferences stay
     * in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.solretia.son.Audio629449.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(savedIntent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences statusPrefs = getSharedPreferences("com.solretia.son.Audio629449.PlaylistManager", MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling worker thread, so the new status is
                // stored before any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name; the filename and playlist id extras are added only
     * when non-null, so receivers must handle either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.solretia.son.Audio629449.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.solretia.son.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            errorIntent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.solretia.son.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    static Playlist getLastPlaylist() {
        // Return the last loaded or expanded playlist
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // The status is persisted in shared preferences
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // The status is persisted in shared preferences
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        // The status is persisted in shared preferences
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster is set before any onHandleIntent call runs, and every broadcast method
        // depends on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader field is also used for saves, so this check keeps a running save from being
        // marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            // Cancel unfinished loader work unless a save is in progress
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
                }
            }
        }
        if (expander != null) {
            // Cancel expanding the playlist
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // Gets data from the incoming Intent
        if (workIntent != null) {
            // Runs on the IntentService worker thread for one intent at a time; CANCEL also
            // arrives here, but only after onStartCommand has already acted on it.
            final String action = workIntent.getAction();
            if ("com.solretia.son.Audio629449.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is written first, so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                String filename = workIntent.getStringExtra("com.solretia.son.PlaylistManager.extra.FILENAME");
                // Without the extra, a file whose timestamp is more than 86400000 ms (24 hours)
                // old counts as stale.
                long maxAgeMillis = workIntent.getLongExtra("com.solretia.son.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancel is checked before the result, because a cancelled loader returns null
                    // without writing a status. Checking the playlist first would send
                    // PLAYLIST_NOT_LOADED with the status still LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.
                            isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Notify listeners that the playlist has loaded
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.solretia.son.Audio629449.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = playlist; // Keep the static copy
                            loadedIntent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.solretia.son.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.solretia.son.Audio629449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status that loadPlaylist left, such as NOT_FOUND or STALE,
                        // so receivers can tell why the load failed.
                        notLoadedIntent.putExtra("com.solretia.son.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if ("com.solretia.son.Audio629449.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the last loaded playlist
                Playlist playlist = lastPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    Playlist expanded = null;
                    // Each id must name a string-array resource; the default of 0 names no
                    // resource.
                    int resIdFiles = workIntent.getIntExtra("com.solretia.son.PlaylistManager.extra.FILES_RES_ID", 0);
                    int resIdTitles = workIntent.getIntExtra("com.solretia.son.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int resIdDescriptions = workIntent.getIntExtra("com.solretia.son.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int resIdTrackTypes = workIntent.getIntExtra("com.solretia.son.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = workIntent.getStringExtra("com.solretia.son.PlaylistManager.extra.FILENAME");
                    // A missing filename extra gives null, which still passes this check;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && workIntent.
                            getBooleanExtra("com.solretia.son.PlaylistManager.extra.SAVE_AFTER_EXPANDING",  false);
                    if (!cancelled) {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(resIdFiles);
                                    String[] titles = resources.getStringArray(resIdTitles);
                                    String[] descriptions = resources.getStringArray(resIdDescriptions);
                                    String[] trackTypes = resources.getStringArray(resIdTrackTypes);
                                    // The owner class name is copied before build, so the built
                                    // playlist carries it; addTracks takes the arrays in the order
                                    // files, titles, descriptions, track types.
                                    expander.ownerClassName = playlist.ownerClassName;
                                    expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    // A cancel that happened while the expander was building takes priority over
                    // any result it produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Inform the AudioService that the playlist has been expanded
                        AudioService.onPlaylistExpanded(playlist);
                        if (expanded != null) {
                            // Notify listeners that the playlist has been expanded
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.solretia.son.Audio629449.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // lastPlaylist now points to the expanded playlist, so a later SAVE
                            // writes this one.
                            lastPlaylist = expanded;
                            expandedIntent.putExtra("com.solretia.son.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        // Save the expanded playlist if requested
                        if (saveAfterExpanding) {
                            // The save runs within the same worker call, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.solretia.son.Audio629449.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Writes whatever lastPlaylist holds; if it is null the result is ERROR_SAVING.
                savePlaylist(lastPlaylist, workIntent.getStringExtra("com.solretia.son.PlaylistManager.extra.FILENAME"));
            } else if ("com.solretia.son.Audio629449.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can reach a
     * load or expand that is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.solretia.son.Audio629449.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on to the IntentService.
        return super.onStartCommand(intent, flags, startId);
    }
}
