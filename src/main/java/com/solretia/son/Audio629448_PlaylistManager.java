/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each request records a PlaylistStatus both in a
 * volatile field and in shared preferences. That lets the static isLoading, isSaving and
 * isExpanding checks read progress from other components without a service instance. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which a later expand or save request
 * works on, so a load or setCurrentPlaylist call must come first. Cancel requests arrive on the
 * main thread in onStartCommand and flag the loader and expander the worker is using.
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

public class Audio629448_PlaylistManager extends IntentService {


    // Intent actions
    private static final String ACTION_SAVE         = getPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND       = getPrefix() + "action.EXPAND";
    private static final String ACTION_LOAD         = getPrefix() + "action.LOAD";
    private static final String ACTION_CANCEL       = getPrefix() + "action.CANCEL";

    // Intent broadcasts
    private static final String ACTION_PLAYLIST_LOADED      = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED  = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED    = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED       = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR                = getPrefix() + "broadcast.ERROR";

    // Extra keys
    private static final String EXTRA_FILENAME                      = "com.solretia.son.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID                   = "com.solretia.son.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_IN_MILLISECS          = "com.solretia.son.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID                  = "com.solretia.son.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID                 = "com.solretia.son.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID           = "com.solretia.son.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID            = "com.solretia.son.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS                        = "com.solretia.son.PlaylistManager.extra.STATUS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING          = "com.solretia.son.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file holding the last status under PREF_STATUS; every setStatus writes it with
     * commit, so the value is on disk before the next step runs.
     */
    private static final String PREFS_NAME          = "com.solretia.son.Audio629448.PlaylistManager";
    private static final String PREF_STATUS         = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives a single service instance and is visible to the static accessors;
     * replaced only after a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These volatile fields are shared between the worker thread running onHandleIntent and the
     * main thread running onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    public Audio629448_PlaylistManager() {
        super("Audio629448_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any existing file is
     * accepted; without this extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio629448_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when loading is cancelled, fails, finds a stale file, finds no file or hits an
     * IO error. On cancel the status stays LOADING; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so the time spent reading the file does not count
                // toward its age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    // Loading was cancelled or failed
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // A positive maxAge rejects playlists older than maxAge as stale
                    long age = now - loader.timestamp;
                    // With maxAge 86400000 (one day), a file stamped 90000000 ms before now is
                    // STALE. A timestamp in the future gives a negative age and is also STALE.
                    if (maxAge > 0L && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent stores the playlist as
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status and falls back to UNKNOWN when the preference is absent; a stored
     * name that matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = null;
        SharedPreferences gps = contextWrapper.getSharedPreferences(PREFS_NAME, 0);        if (gps != null) {
            if (gps.contains(PREF_STATUS)) {
                String statusStr = gps.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        if (status == null) {
            status = PlaylistStatus.UNKNOWN;
        }
        return status;
    }
    public static String getPrefix() {
        return String.valueOf(String.valueOf("")) + "com.solretia.son." + "Audio629448.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves through a PlaylistLoader that wraps the playlist. A null playlist, a null or empty
     * filename, or an IOException all end in ERROR_SAVING and an error broadcast carrying the
     * filename. Success sets SAVED and broadcasts the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        if (playlist != null
                && filename != null
                && !filename.equals("")) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this,filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    saved = true;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory and persisted status in step. Broadcasts that carry EXTRA_STATUS read
     * the field, so setStatus must run before they are built.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String prefKey, PlaylistStatus status) {
        SharedPreferences gps = getSharedPreferences(PREFS_NAME, 0);
        if (gps != null) {
            SharedPreferences.Editor spe = gps.edit();
            if (spe != null) {
                spe.putString(prefKey, status.name());
                spe.commit();
            }
        }
    }

    /**
     * The status name tells receivers which failure happened, for example ERROR_SAVING or
     * CANCELLED_LOADING; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and as saving in isSaving, because an expand request can
     * end with a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager exists only from onCreate on, and every broadcast helper depends
        // on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish. Only a pending or running load is marked cancelled,
        // and an active expander is cancelled as well.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing; createLoadIntent
                // always passes 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, 86400000L);
                if (filename != null && !filename.equals("")) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation is checked after the load returns. The cancel flag, a cancelled
                // loader or a cancelled expander all report CANCELLED_LOADING, overriding whatever
                // status loadPlaylist set.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent intent2 = new Intent();
                    intent2.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra(EXTRA_STATUS, status.name());
                    intent2.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent2);
                } else {
                    if (playlist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(ACTION_PLAYLIST_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes currentPlaylist before the broadcast, so receivers
                        // can fetch it through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intent2);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local variable hides the static field and keeps the pre-expansion playlist
                // even after the static is replaced below.
                Playlist currentPlaylist = Audio629448_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist playlist = null;
                String playlistId = currentPlaylist.id;
                // Each resource id defaults to 0 when its extra is missing; getStringArray then
                // throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // An empty filename turns saving off. A null filename does not, and savePlaylist
                // then rejects it with ERROR_SAVING.
                if ("".equals(filename)) {
                    saveAfterExpanding = false;
                }
                // A cancel that arrived before this point skips building the expanded playlist
                // entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descs = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Copies metadata so the expanded playlist keeps the original
                            // description and author.
                            expander.description = currentPlaylist.description;
                            expander.author = currentPlaylist.author;
                            playlist = expander.addTracks(files, titles, descs, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    }
                }
                // Checked after the build because a cancel from onStartCommand can reach the
                // expander while the worker is still building.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    if (playlist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(ACTION_PLAYLIST_EXPANDED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces currentPlaylist before the broadcast, so
                        // receivers and a save request both see the new one.
                        Audio629448_PlaylistManager.currentPlaylist = playlist;
                        intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intent2);
                    }
                    // The save runs on the same worker after the EXPANDED broadcast, so receivers
                    // get PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; a null currentPlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread, so a cancel takes effect while the worker is
            // still busy with an earlier intent instead of waiting behind it in the queue.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
                }
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // Passing on to super still queues the intent, so CANCEL also reaches onHandleIntent
        // later, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


}
