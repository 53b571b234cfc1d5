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

/**
 * Runs the load, expand and save actions one at a time on the IntentService worker thread. Results
 * go out as local broadcasts, and each status change is also written to shared preferences so the
 * static getters can read it without a service instance.
 */
public class Audio629456_PlaylistManager extends IntentService {
    /**
     * 86,400,000 ms is 24 hours. This is used only when a load intent carries no max-age extra.
     */
    private static final long MAX_AGE_MILLISECS = 86400000;
    private static final String PREFIX = "com.solretia.son.Audio629456.PlaylistManager.";
    private static final String EXTRA_FILES_RES_ID =
            "com.solretia.son.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.solretia.son.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.solretia.son.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.solretia.son.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.solretia.son.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.solretia.son.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.solretia.son.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_LOAD_PLAYLIST =
            PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST =
            PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST =
            PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL_MANAGER =
            PREFIX + "action.CANCEL";

    /* Broadcasts and their extra parameters */
    private static final String BROADCAST_PLAYLIST_LOADED =
            PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_PLAYLIST_ID =
            "com.solretia.son.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.solretia.son.PlaylistManager.extra.STATUS";

    /* Status preference key and the current status */
    private static final String PREF_STATUS = "STATUS";
    /**
     * Volatile because the worker thread writes these fields while onDestroy and onStartCommand
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /* The broadcast manager for this service */
    private LocalBroadcastManager broadcastManager;

    /** The last playlist successfully loaded or expanded. */
    private static Playlist lastPlaylist = null;

    /** Indicate whether the playlist action has been cancelled. */
    private volatile boolean cancelled;

    public Audio629456_PlaylistManager() {
        super("Audio629456_PlaylistManager");
    }

    /**
     * Creates an intent for loading a playlist from the given file.
     * 
     * @param context
     *            the context for the intent
     * @param filename
     *            the file to load from
     * @return the created intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
                new Intent(ACTION_LOAD_PLAYLIST, null, context,
                        Audio629456_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 means any age is accepted, so loads started through this intent never come back STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Attempts to load playlist from the given file and returns it.
     * 
     * @param filename
     *            the file to load from
     * @param maxAgeMillisecs
     *            the maximum age of the file in millisecs to be loaded, 0 or
     *            less for any age
     * @return the loaded playlist, null if not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before reading, so time spent loading is not counted as age. Example: a
                // timestamp 90,000,000 ms before now exceeds the 86,400,000 default and yields
                // STALE. A timestamp in the future gives a negative age, which is rejected unless
                // the limit is 0 or less.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null and leaves the status unchanged. A failed load
                // returns null with ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageMillisecs = now - loader.timestamp;
                    if (maxAgeMillisecs <= 0
                            || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the current status of the last managed action, such as LOADING,
     * SAVING, etc. Since this actions are run in a separate thread, the
     * returned status may changes while waiting for its return.
     * 
     * @param context
     *            the context for the returned values
     * @return the current status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        // The file name and mode 0 (MODE_PRIVATE) must match putStatus, or the status written by
        // the service is never seen here.
        SharedPreferences prefs = context.getSharedPreferences(
                "com.solretia.son.Audio629456.PlaylistManager", 0);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name is no longer a
            // PlaylistStatus constant.
            ret =
                    PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Sets a playlist that will be returned by {@link #getLastPlaylist()}
     * until another playlist is loaded or expanded.
     * 
     * @param pl
     *            the playlist
     */
    static void setLastPlaylist(Playlist pl) {
        // Static, so the value outlives any single service instance until the next successful load
        // or expand replaces it.
        lastPlaylist = pl;
    }

    /**
     * Returns the last playlist successfully loaded or expanded, null if none
     * of such playlists have been loaded yet.
     * 
     * @return the last loaded or expanded playlist, null if not available
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Returns whether currently this service is in expanding state.
     * 
     * @param context
     *            the context for the returned values
     * @return whether currently this service is in expanding state
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether currently this service is in loading or expanding state.
     * 
     * @param context
     *            the context for the returned values
     * @return whether currently this service is in loading or expanding state
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading as well.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether currently this service is in saving or expanding state.
     * 
     * @param context
     *            the context for the returned values
     * @return whether currently this service is in saving or expanding state
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left running, so a save in progress is not cut short.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent when it is restarted.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                            MAX_AGE_MILLISECS);
            // A missing or empty file name ends the action with ERROR_LOADING before any loader is
            // created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            Playlist pl = loadPlaylist(filename, maxAgeMillisecs);

            // Cancellation is checked after the load so that a cancel arriving mid-load reports
            // CANCELLED_LOADING instead of a loaded playlist. Once set, cancelled stays true for
            // the rest of this service instance.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            if (pl != null) {
                if (pl != null) {
                    final Intent bcastIntent = new Intent();
                    bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Assigned before sending so that receivers calling getLastPlaylist() already
                    // see the new playlist.
                    lastPlaylist = pl;
                    bcastIntent.putExtra(EXTRA_FILENAME, filename);
                    bcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                    broadcastManager.sendBroadcast(bcastIntent);
                }
            } else {
                final Intent bcastIntent = new Intent();
                bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Tells receivers why nothing was loaded, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                bcastIntent.putExtra(EXTRA_STATUS, status.name());
                bcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(bcastIntent);
            }
        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the last loaded or set playlist. Without one it fails at once
            // with ERROR_EXPANDING.
            Playlist pl = lastPlaylist;
            String playlistId = null;
            if (pl != null) {
                playlistId = pl.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }

            // All four ids must be supplied. An id of 0 is never a valid resource, so
            // getStringArray would throw Resources.NotFoundException.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty file name turns saving off here. A null file name passes this test but is
            // then rejected by savePlaylist with ERROR_SAVING.
            final boolean saveAfterExpanding =
                    !"".equals(filename)
                            && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPl = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, pl.id);
            } else if (pl != null) {
                final Resources res = getResources();
                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypes = null;

                if (res != null) {
                    expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                    if (expander != null) {
                        files = res.getStringArray(filesResId);
                        titles = res.getStringArray(titlesResId);
                        descriptions =
                                res.getStringArray(descriptionsResId);
                        trackTypes = res.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander exp = expander;
                        // The expander inherits the source playlist's properties
                        exp.description = pl.description;
                        exp.artwork = pl.artwork;
                        exp.author = pl.author;
                        exp.category = pl.category;
                        exp.ownerClassName = pl.ownerClassName;
                        expandedPl = exp.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel during addTracks() wins over any result it produced.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistId);
                return;
            }

            if (expandedPl != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(pl);

                if (expandedPl != null) {
                    final Intent bcastIntent = new Intent();
                    bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before sending, so a later save action stores the expanded
                    // playlist.
                    lastPlaylist = expandedPl;
                    bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);
                    broadcastManager.sendBroadcast(bcastIntent);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, playlistId);
                return;
            }

            // Runs after the EXPANDED broadcast, so the status then moves on to SAVING and finally
            // SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
                savePlaylist(expandedPl, filename);
            }
        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // A null lastPlaylist ends in ERROR_SAVING.
            savePlaylist(lastPlaylist, filename);
        } else if (ACTION_CANCEL_MANAGER.equals(action)) {
            // cancelled field is set in onStartCommand().
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. This lets a cancel
        // reach a loader or expander the worker is still busy with. The cancel intent itself is
        // still queued and returns at once in onHandleIntent.
        if (intent != null && ACTION_CANCEL_MANAGER.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                "com.solretia.son.Audio629456.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so getStatus sees the new value as soon as
                // setStatus returns. Blocking is acceptable on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * The status extra is read from the field at send time, so callers set the status first.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        final Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bcastIntent);
    }

    private void savePlaylist(Playlist pl, String filename) {
        // A null playlist or a null or empty file name skips saving and reports ERROR_SAVING.
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, and onDestroy does not cancel it while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * The field is updated before the preference so that broadcasts built right after carry the
     * same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void sendSavedBroadcast(String filename) {
        final Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bcastIntent);
    }
}
