/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. onHandleIntent dispatches by action to
 * loadPlaylist, to savePlaylist, or to an inline expand step, and every step records a
 * PlaylistStatus through setStatus, which mirrors it into SharedPreferences so the static helpers
 * such as isLoading can read it from any Context. The static currentPlaylist is shared state: a
 * successful load or expand replaces it, and expand and save both work on it, so either needs an
 * earlier load or a setCurrentPlaylist call. Cancelling runs in onStartCommand on the main thread
 * and marks the running loader or expander through the volatile fields.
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

/**
 * Loads, expands and saves the current playlist in the background.
 *
 * TRIGGERS
 *   Load     - broadcasts PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
 * If there is a problem, errors are reported with ERROR.
 *   
 *   Expand   - broadcasts PLAYLIST_EXPANDED
 *              or, if any problem, ERROR
 *   Save     - broadcasts PLAYLIST_SAVED
 *              or, if any problem, ERROR
 *   Cancel   - a running Load or Expand reports one of the CANCELLED_
 *              statuses with ERROR
 */
public class Audio629459_PlaylistManager extends IntentService {

    /**
     * Prefix for every action and broadcast string, joined to the suffix when the class is
     * initialised; the extras use a separate prefix.
     */
    public static String getActionPrefix() {
        return "com.solretia.son.Audio629459.PlaylistManager.";
    }
    
    /**
     * PARAMETERS
     * FILENAME_EXTRA, the name of the playlist file, is required.
     * MAX_AGE_MILLISECS_EXTRA is a long; an older playlist is reported
     * as STALE. A value of 0 or less accepts a playlist of any age.
     */
    protected static final String LOAD_ACTION =
        getActionPrefix() + "action.LOAD";
    
    /**
     * PARAMETERS
     * Expands the current playlist. The following extras must be
     * resource ids for String arrays that run in parallel:
     * files, titles, descriptions and track types of the tracks.
     * 
     * If SAVE_AFTER_EXPANDING_EXTRA is set and FILENAME_EXTRA is not
     * empty, the expanded playlist is saved afterwards.
     */
    protected static final String EXPAND_ACTION =
        getActionPrefix() + "action.EXPAND";
    
    /**
     * PARAMETERS
     * Saves the current playlist; FILENAME_EXTRA, the name of the
     * playlist file, is required.
     */
    protected static final String SAVE_ACTION =
        getActionPrefix() + "action.SAVE";
    
    /**
     * Takes no extras; it is acted on in onStartCommand, on the main thread, so it can reach a
     * task the worker thread is still running.
     */
    protected static final String CANCEL_ACTION =
        getActionPrefix() + "action.CANCEL";
    
    /**
     * The following are broadcast actions.
     */
    protected static final String PLAYLIST_LOADED_BROADCAST =
        getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    
    /**
     * Carries STATUS_EXTRA with the status loadPlaylist left, such as STALE, NOT_FOUND or
     * ERROR_LOADING, plus FILENAME_EXTRA.
     */
    protected static final String PLAYLIST_NOT_LOADED_BROADCAST =
        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * Carries PLAYLIST_ID_EXTRA with the id of the expanded playlist.
     */
    protected static final String PLAYLIST_EXPANDED_BROADCAST =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    
    /**
     * Carries FILENAME_EXTRA with the file just written.
     */
    protected static final String PLAYLIST_SAVED_BROADCAST =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    
    /**
     * Always carries STATUS_EXTRA; FILENAME_EXTRA and PLAYLIST_ID_EXTRA are added only when the
     * sender has a non-null value.
     */
    protected static final String ERROR_BROADCAST =
        getActionPrefix() + "broadcast.ERROR";
    
    /**
     * EXTRAs DEFINITIONS
     */
    
    // input
    static final String FILENAME_EXTRA = 
            "com.solretia.son.PlaylistManager.extra.FILENAME";
    /**
     * The four resource-id extras are read with getIntExtra, so a missing one reads as 0, which is
     * not a valid resource id for getStringArray.
     */
    static final String FILES_RES_ID_EXTRA =
            "com.solretia.son.PlaylistManager.extra.FILES_RES_ID";
    static final String TITLES_RES_ID_EXTRA =
            "com.solretia.son.PlaylistManager.extra.TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID_EXTRA =
            "com.solretia.son.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID_EXTRA =
            "com.solretia.son.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read as a long; see LOAD_ACTION for how values of 0 or less are handled.
     */
    static final String MAX_AGE_MILLISECS_EXTRA =
            "com.solretia.son.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Read as a boolean that defaults to false.
     */
    static final String SAVE_AFTER_EXPANDING_EXTRA = 
            "com.solretia.son.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // output
    static final String PLAYLIST_ID_EXTRA =
            "com.solretia.son.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds PlaylistStatus.name(), so a receiver can turn it back with PlaylistStatus.valueOf.
     */
    static final String STATUS_EXTRA =
            "com.solretia.son.PlaylistManager.extra.STATUS";
    
    /**
     * Name of the SharedPreferences file that holds the status.
     */
    private static final String PREFERENCES_NAME =
            "com.solretia.son.Audio629459.PlaylistManager";
    
    /**
     * Key of SharedPreferences item for status.
     */
    private static final String STATUS_ITEM = "STATUS";
    
    /**
     * Replaced on every load and every save; volatile because onStartCommand and onDestroy change
     * its state from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Set only by an expand and kept afterwards, so the cancel paths and the later isCancelled
     * checks see the last expander.
     */
    private volatile Playlist.PlaylistExpander builder;
    /**
     * The last status passed to setStatus; the error and not-loaded broadcasts read it, and
     * onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent in onStartCommand and checked by the worker after a load and before
     * an expand.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives one service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate; every broadcast goes through it and stays inside the app process.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio629459_PlaylistManager() {
        super("Audio629459_PlaylistManager");
    }
    
    /**
     * Puts 0L as the maximum age, so a load started through this intent accepts a playlist of any
     * age and never reports STALE.
     */
    static Intent createLoadIntent(Context context,
            String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context,
                    Audio629459_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }
    
    /**
     * Returns null when the playlist is stale, missing or unreadable. It also returns null when
     * the read ends cancelled or failed; a cancelled read leaves the status as it was (LOADING
     * when called from LOAD), and a failed read sets ERROR_LOADING.
     */
    private Playlist loadPlaylist (String filename,
            long maxAgeMilliSecs) {
        
        Playlist newPlaylist = null;
        // A fresh loader per call, stored in the field so a cancel can mark it while the read is
        // in progress.
        storage = new Playlist.PlaylistLoader();
        if (storage == null) {
            return newPlaylist;
        }
        
        boolean notFound = false;
        
        try {
            // The time is taken before the read, so age is measured from the start of the load.
            long now = System.currentTimeMillis();
            storage.load(this, filename);
            if (!storage.isCancelled() && !storage.isFailed()) {
            // Example: timestamp 1000 and now 5000 give an age of 4000; with a maximum of 3000 the
            // playlist is STALE, and a timestamp later than now gives a negative age, which is
            // STALE too.
            long storageAge = now - storage.timestamp;
            
            if (maxAgeMilliSecs > 0) {
                if (storageAge < 0 || storageAge > maxAgeMilliSecs) {
                    // the playlist should be updated
                    setStatus(PlaylistStatus.STALE);
                    return newPlaylist;
                }
            }
            
            // Only a read that ended neither cancelled nor failed and passed the age check reaches
            // this point and counts as FRESH.
            newPlaylist = storage.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            
            // AudioService gets the playlist here, before onHandleIntent sends the loaded
            // broadcast.
            AudioService.onPlaylistLoaded(newPlaylist); // share the playlist
            
            } else if (storage.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return newPlaylist;
        } catch (FileNotFoundException fnf) {
            notFound = true;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        
        if (notFound) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } else {
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return newPlaylist;
    }
    
    /**
     * Reads the status from SharedPreferences, so any component with a Context can query it even
     * when the service is not running; UNKNOWN when nothing has been written yet. Values come only
     * from putStatus as status.name(), so they round-trip through valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences sharedPreferences = wrapper.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        
        if (sharedPreferences != null
                && sharedPreferences.contains(STATUS_ITEM)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_ITEM,
                    PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    /**
     * Lets other code supply the playlist that later EXPAND and SAVE intents operate on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio629459_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * commit writes synchronously on the worker thread, so a readStatus made after it returns sees
     * the new value.
     */
    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor =
                sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Every status change in this class goes through here, which keeps the field and the stored
     * preference in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_ITEM, status);
    }
    
    private void sendSavedBroadcast(String filename) {
        Intent b = new Intent();
        b.setAction(PLAYLIST_SAVED_BROADCAST);
        b.addCategory(Intent.CATEGORY_DEFAULT);
        b.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(b);
    }
    
    /**
     * Reads the status field, so callers call setStatus before sending.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent b = new Intent();
        b.setAction(ERROR_BROADCAST);
        b.addCategory(Intent.CATEGORY_DEFAULT);
        b.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            b.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            b.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(b);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so the manager exists before any broadcast
        // is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Marks an unfinished load as cancelled unless the status is SAVING, so an interrupted save is
     * not stopped; an unfinished expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        // a save in progress is left to finish
        if (this.status != PlaylistStatus.SAVING) {
            // Cancelling here only sets state; the read or write notices it on its own.
            if (storage != null && (storage.isPending() || storage.isRunning())) {
                storage.state = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
            }
        }
        
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        
        super.onDestroy();
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both return true during an
     * expand.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast, writing nothing; otherwise the result is SAVED with a saved broadcast, or
     * ERROR_SAVING if the write throws IOException.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        
        // SAVING is set before the write so onDestroy leaves the write running.
        setStatus(PlaylistStatus.SAVING);
        
        // The loader wraps the playlist to write it; it replaces the field, so a later cancel
        // marks this saver.
        storage = new Playlist.PlaylistLoader(playlist);
        if (storage == null) {
            return;
        }
        
        try {
            storage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
    }
    
    /**
     * Runs on the worker thread, one queued intent at a time; a null intent does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        int filesResId;
        int titlesResId;
        int descriptionsResId;
        int trackTypesResId;
        long maxAgeMilliSeconds;
        
        if (intent != null) {
            String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                // LOADING is written before the filename is checked, so readers see it at once.
                setStatus(PlaylistStatus.LOADING);
                
                filename = intent.getStringExtra(FILENAME_EXTRA);
                // This fallback applies only when the extra is absent; createLoadIntent always
                // supplies 0L.
                maxAgeMilliSeconds = intent.getLongExtra(
                        MAX_AGE_MILLISECS_EXTRA, 86400000L);
                
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                
                Playlist playlist = loadPlaylist(filename,
                        maxAgeMilliSeconds);
                
                // Checked before the null test, because loadPlaylist also returns null for a
                // cancelled read, which would otherwise be reported as not loaded.
                if (cancelled
                        || (storage != null && storage.isCancelled())
                        || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                    Intent b = new Intent();
                    b.setAction(PLAYLIST_LOADED_BROADCAST);
                    b.addCategory(Intent.CATEGORY_DEFAULT);
                    // Only a successful load replaces the current playlist; a failed one keeps the
                    // previous playlist.
                    currentPlaylist = playlist;
                    b.putExtra(FILENAME_EXTRA,
                            filename);
                    b.putExtra(PLAYLIST_ID_EXTRA,
                            playlist.id);
                    broadcastManager.sendBroadcast(b);
                    }
                } else {
                    // The status sent here is whatever loadPlaylist left, for example STALE or
                    // NOT_FOUND.
                    Intent b = new Intent();
                    b.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    b.addCategory(Intent.CATEGORY_DEFAULT);
                    b.putExtra(STATUS_EXTRA, status.name());
                    b.putExtra(FILENAME_EXTRA,
                            filename);
                    broadcastManager.sendBroadcast(b);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist playlistToBuild = null;
                
                // Expansion works on the current playlist; without one it ends at once with
                // ERROR_EXPANDING.
                playlistToBuild = currentPlaylist;
                if (playlistToBuild == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                String playlistId = playlistToBuild.id;
                
                filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                filename = intent.getStringExtra(FILENAME_EXTRA);
                // Example: a null filename makes "".equals false, so save depends on the flag
                // alone, and savePlaylist then reports ERROR_SAVING.
                boolean save = ! "".equals(filename)
                        && intent.getBooleanExtra(
                                SAVE_AFTER_EXPANDING_EXTRA, false);
                
                Playlist playlist = null;
                
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistToBuild.id);
                } else if (playlistToBuild != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Starts from the current playlist's id and title; stored in the field so
                        // a CANCEL can reach it during addTracks and build.
                        builder =
                            new Playlist.PlaylistExpander(
                                playlistToBuild.id, playlistToBuild.title);
                        if (builder != null) {
                            String [] fileNames
                                = res.getStringArray(filesResId);
                            String [] titles
                                = res.getStringArray(titlesResId);
                            String [] descriptions
                                = res.getStringArray(descriptionsResId);
                            String [] trackTypes
                                = res.getStringArray(trackTypesResId);
                            
                            // The four arrays are used in parallel, one entry per track, and
                            // addTracks returns the expander, so build can be chained.
                            playlist = builder.addTracks(fileNames,
                                        titles, descriptions,
                                        trackTypes)
                                        .build();
                        }
                    }
                }
                
                // A cancel that lands during the build is reported as CANCELLED_EXPANDING even if
                // a playlist came back, and nothing is saved.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }
                
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast and before any save.
                    AudioService.onPlaylistExpanded(playlistToBuild);
                    
                    if (playlist != null) {
                        Intent b = new Intent();
                        b.setAction(PLAYLIST_EXPANDED_BROADCAST);
                        b.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one, so a later SAVE writes
                        // the expanded version.
                        currentPlaylist = playlist;
                        b.putExtra(PLAYLIST_ID_EXTRA,
                                playlist.id);
                        broadcastManager.sendBroadcast(b);
                    }
                    
                    if (save) {
                        // The save runs inside the same intent, so the status moves from EXPANDED
                        // to SAVING and then SAVED or ERROR_SAVING, and receivers get EXPANDED
                        // before SAVED.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistToBuild.id);
                    return;
                }
            } else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                
                String playlistFilename =
                    intent.getStringExtra(FILENAME_EXTRA);
                
                Playlist playlistToSave = null;
                
                // Saves whatever is current; if that is null, savePlaylist reports ERROR_SAVING.
                playlistToSave = currentPlaylist;
                
                savePlaylist(playlistToSave, playlistFilename);
            } else if (CANCEL_ACTION.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, which lets CANCEL mark the loader and
     * expander while the worker is busy. The CANCEL intent still goes to super, so it is queued
     * and reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                // attempt to cancel current task
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still pending or running.
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
}
