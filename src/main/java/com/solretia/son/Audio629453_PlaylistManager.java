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
 * Handles loading, expanding and saving playlists in a service in the background.
 */
public class Audio629453_PlaylistManager extends IntentService {

    // The name of the preferences file for storing playlist loading information
    private static final String PREFERENCES_FILE = "com.solretia.son.Audio629453.PlaylistManager";

    // The name of the key for storing and reading the Playlist status to the above preferences file
    private static final String STATUS_KEY = "STATUS";

    /**
     * Every request action and broadcast name of this service starts with this prefix.
     * getActionPrefix() returns it.
     */
    private static final String ACTION_PREFIX =
        "com.solretia.son.Audio629453.PlaylistManager.";

    // Name of actions that a client Activity can request the service to handle
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Name of events that this service can broadcast to its host Activity
    public static final String BROADCAST_PLAYLIST_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
        ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX =
        "com.solretia.son.PlaylistManager.extra.";

    // Keys for reading input data from the Intents that were used to request an action
    public static final String EXTRA_FILENAME =
        Audio629453_PlaylistManager.EXTRA_PREFIX + "FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECONDS =
        Audio629453_PlaylistManager.EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID =
        Audio629453_PlaylistManager.EXTRA_PREFIX + "FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
        Audio629453_PlaylistManager.EXTRA_PREFIX + "TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        Audio629453_PlaylistManager.EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
        Audio629453_PlaylistManager.EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        Audio629453_PlaylistManager.EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Keys for writing and reading output/result data in the Intents that were broadcast
    public static final String EXTRA_STATUS =
        Audio629453_PlaylistManager.EXTRA_PREFIX + "STATUS";

    public static final String EXTRA_PLAYLIST_ID =
        Audio629453_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID";

    // Seconds in a day. To be used as the default max playlist age in milliseconds
    private static final long SECONDS_PER_DAY = 60*60*24L; // 1 Day

    // An object for loading the playlist files
    private volatile Playlist.PlaylistLoader loader;

    // An object for expanding the Playlist files
    private volatile Playlist.PlaylistExpander expander;

    // The most recently loaded playlist
    private static Playlist currentPlaylist;

    // Current status of the playlist
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // An object for broadcasting the above events to a listener such as the Activity that has created this service
    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by onStartCommand and read on the IntentService worker thread, hence
     * volatile. It is only ever set to true, so every later LOAD or EXPAND handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * IntentService needs a worker thread name. Intents are then handled one at a time on that
     * thread, in arrival order.
     */
    public Audio629453_PlaylistManager() {
        super("Audio629453_PlaylistManager");
    }

    // Create an intent for commanding the service to start loading a playlist with the given filename
    static Intent createLoadIntent(Context context, String filename) {

        // Explicit component intent, so it reaches only this service whatever the action string
        // is.
        Intent result = new Intent(ACTION_LOAD, null, context,
                Audio629453_PlaylistManager.class);

        result.putExtra(EXTRA_FILENAME, filename);

        // A max age of 0 turns off the staleness check in loadPlaylist, so any loaded file counts
        // as fresh. Without this extra, onHandleIntent falls back to one day.
        result.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);

        return result;

    } // end createLoadIntent()

    // Loads a playlist from a file with the given name
    private Playlist loadPlaylist(String filename, long maxAgeSeconds) {

        // Stays null on cancel, stop, staleness or any IOException. onHandleIntent treats null as
        // "not loaded".
        Playlist result = null;

        // Kept in the field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled from the main thread.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {

                // Taken before load(), so the time spent reading the file does not count toward
                // the playlist's age.
                long currentTime = System.currentTimeMillis();

                // Load the playlist file
                loader.load(this, filename);

                // If the loading was neither cancelled nor failed...
                if ( ! (loader.isCancelled() || loader.isFailed())) {

                    // Determine if the playlist file has gotten stale and is too old now
                    long playlistAge = currentTime - loader.timestamp;

                    // The limit and the age are both in milliseconds, and a limit of 0 or below
                    // skips the check. Example: with a limit of 86,400,000, a file 90,000,000 ms
                    // old is STALE. A timestamp in the future gives a negative age and is STALE
                    // too.
                    if (maxAgeSeconds <= 0L ||
                            (playlistAge >= 0L && playlistAge <= maxAgeSeconds)) {

                        // Get the newly loaded results from the loader
                        result = loader.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService learns of the playlist here, before onHandleIntent sets
                        // currentPlaylist and broadcasts LOADED.
                        AudioService.onPlaylistLoaded(result);

                    } // end if

                    else {

                        // result stays null, so onHandleIntent broadcasts PLAYLIST_NOT_LOADED with
                        // status STALE.
                        setStatus(PlaylistStatus.STALE);

                    } // end else

                } // end if

                else if (loader.isFailed()) {

                    setStatus(PlaylistStatus.ERROR_LOADING);

                } // end else if

            } // end try

            catch (FileNotFoundException exception) {

                // Must stay before the IOException catch: FileNotFoundException is a subclass, and
                // the reverse order does not compile.
                setStatus(PlaylistStatus.NOT_FOUND);

            } // end catch

            catch (IOException exception) {

                exception.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);

            } // end catch

        } // end if

        return result;

    } // end loadPlaylist()

    // Gets the state and progress of the last playlist operation
    static PlaylistStatus readStatus(ContextWrapper context) {

        // Set the result to "unknown" as default
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Open the common preferences file
        SharedPreferences pref =
            context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);

        // If the preferences file is open and
        // contains the playlist status variable...
        if (pref != null && pref.contains(STATUS_KEY)) {

            // Get the name of the stored status
            String statusName =
                pref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());

            // Convert the status name string into a status value
            result = PlaylistStatus.valueOf(statusName);

        } // end if

        // valueOf throws IllegalArgumentException for a stored name that is not a PlaylistStatus
        // constant. Renaming a constant therefore breaks reading a status saved earlier.
        return result;

    } // end readStatus()

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * currentPlaylist is static, so it outlives this service instance and is shared by every
     * caller in the process.
     */
    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;

    } // end setCurrentPlaylist()

    private void savePlaylist(Playlist playlist, String filename) {

        // A missing playlist, or a null or empty filename, fails before any loader is created. The
        // error broadcast then carries ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);

        }

        else {

            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so a CANCEL during a save sets this loader's state to
            // CANCELLED. onDestroy skips that only while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {

                try {

                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    // Status is SAVED before the broadcast, so a receiver calling readStatus sees
                    // the final state.
                    broadcastSaved(filename);

                } // end try

                catch (IOException exception) {

                    exception.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);

                    broadcastError(filename, null);

                } // end catch

            } // end if

        } // end else

    } // end savePlaylist()

    // Remembers the new status and stores it in the preferences file
    private void setStatus(PlaylistStatus newStatus) {

        // The in-memory value feeds EXTRA_STATUS in broadcasts. The persisted copy serves the
        // static readStatus helpers.
        status = newStatus;

        saveStatus(STATUS_KEY, newStatus);

    } // end setStatus()

    private void saveStatus(String key, PlaylistStatus value) {

        SharedPreferences pref =
            getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);

        if (pref != null) {

            SharedPreferences.Editor editor = pref.edit();

            if (editor != null) {

                editor.putString(key, value.name());

                // commit() blocks until the value is written, whereas apply() would return before
                // the write.
                editor.commit();

            } // end if

        } // end if

    } // end saveStatus()

    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Reads the in-memory status, so every caller must call setStatus before broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {

            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        }

        if (playlistId != null) {

            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        } // end if

        // broadcastManager is assigned in onCreate, which runs before any intent is handled.
        broadcastManager.sendBroadcast(broadcastIntent);

    } // end broadcastError()

    private void broadcastSaved(String filename) {

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);

    } // end broadcastSaved()

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {

        return readStatus(context) == PlaylistStatus.EXPANDING;

    } // end isExpanding()

    /**
     * These helpers read the persisted status, not the field. A LOADING, EXPANDING or SAVING
     * status stays until the next setStatus, even after the service stops.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = Audio629453_PlaylistManager.readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

    } // end isLoadingOrExpanding()

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = Audio629453_PlaylistManager.readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

    } // end isSavingOrExpanding()

    @Override
    public void onCreate() {

        super.onCreate();

        // Local broadcasts never leave this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);

    } // end onCreate()

    @Override
    public void onDestroy() {

        // While saving, the loader is left alone so a running save is not marked cancelled. The
        // expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {

            if (loader != null &&
                    (loader.isRunning() || loader.isPending())) {

                loader.state = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;

            } // end if

        } // end if

        if (expander != null &&
                (expander.isRunning() || expander.isPending())) {

            expander.cancel();

        } // end if

        super.onDestroy();

    } // end onDestroy()

    // Handle LOAD, EXPAND, SAVE, and CANCEL commands from a client Activity
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            // If the GUI component wants to load a playlist...
            if (ACTION_LOAD.equals(action) ) {

                // Persisted before validation, so isLoadingOrExpanding is true from here until a
                // branch below changes the status.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Default is one day: 1000 × 86,400 = 86,400,000 ms. createLoadIntent always sends
                // 0 instead.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS,
                    1000L * SECONDS_PER_DAY);

                // If the filename of a playlist was not specified...
                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // The filename goes into the broadcast as given; a null one is left out.
                    broadcastError(filename, null);

                } // end if

                // Otherwise, a playlist filename was specified, so go ahead and try to load it...
                else {

                    // Runs synchronously on the worker thread. A CANCEL from onStartCommand can
                    // flag the loader while this call is still running.
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);

                    // If the loading got cancelled or the loader
                    // or expander reports a cancellation...
                    if (cancelled || (loader != null &&
                            loader.isCancelled()) ||
                            (expander != null &&
                            expander.isCancelled())) {

                        // Cancellation is checked before the null result, so a cancelled load
                        // reports CANCELLED_LOADING through BROADCAST_ERROR rather than
                        // NOT_LOADED.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);

                    } // end if

                    // Otherwise, if no playlist could be loaded...
                    else if (loadedPlaylist == null) {

                        // Let the host Activity know that the playlist loading failed
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries whatever loadPlaylist left, e.g. NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);

                    } // end else if

                    // Otherwise, the playlist was loaded successfully, so inform the Activity...
                    else {

                        if (loadedPlaylist != null) {

                            // Let the host Activity know that a new playlist was loaded
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);

                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set before broadcasting, so a receiver calling getCurrentPlaylist
                            // gets this playlist.
                            currentPlaylist = loadedPlaylist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                loadedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);

                        } // end if

                    } // end else

                } // end else - filename of a playlist to load was specified

            } // end if

            // If the GUI component wants to expand the most recently loaded Playlist...
            else if (ACTION_EXPAND.equals(action)) {

                // The persisted EXPANDING status is what isExpanding, isLoadingOrExpanding and
                // isSavingOrExpanding report.
                setStatus(PlaylistStatus.EXPANDING);

                // Copy the current playlist into a local variable
                Playlist fPlaylist = currentPlaylist;

                // Get the playlist ID for error messages
                String fErrorPlaylistId = null;

                // Initialize the result to null as default
                Playlist playlist = null;

                // If the Playlist exists...
                if (fPlaylist != null) {

                    // Captured early, so every later error broadcast still names the playlist
                    // being expanded.
                    fErrorPlaylistId = fPlaylist.id;

                    // Get playlist expansion info from the passed in intent
                    int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);

                    // All four array ids default to 0, which is not a valid resource id.
                    // getStringArray throws Resources.NotFoundException for it, so callers must
                    // pass every id.
                    int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);

                    int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);

                    int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // An empty filename never saves. A null filename can still request a save, and
                    // savePlaylist then ends in ERROR_SAVING.
                    boolean save = (! "".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Expand the playlist unless cancelling was requested
                    if (cancelled) {

                        // A CANCEL that arrived earlier stops the expansion before any resources
                        // are read.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, fPlaylist.id);

                    } // end if

                    else {

                        Resources playlistResources = null;

                        if (fPlaylist != null) {

                            playlistResources = getResources();

                            if (playlistResources != null) {

                                // Kept in the field so onStartCommand and onDestroy can cancel it
                                // while tracks are being added.
                                expander = new Playlist.PlaylistExpander(fPlaylist.id,
                                    fPlaylist.title);

                                if (expander != null) {

                                    String[] files = playlistResources.getStringArray(
                                        filesResId);

                                    // Read the track titles from the specified string array resource
                                    String[] titles =
                                        playlistResources.getStringArray(titlesResId);

                                    // Read the track descriptions from the specified string array resource
                                    String[] descriptions =
                                        playlistResources.getStringArray(descriptionsResId);

                                    String[] trackTypes =
                                        playlistResources.getStringArray(trackTypesResId);

                                    // The category is copied from the loaded playlist before
                                    // building.
                                    expander.category = fPlaylist.category;

                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();

                                } // end if

                            } // end if

                        } // end if

                    } // end else - cancelling was not requested

                    // If the expander reports that the expansion was cancelled...
                    if (expander != null && expander.isCancelled()) {

                        // The expander's cancel flag wins over a built playlist, so a late
                        // cancellation is neither broadcast as EXPANDED nor saved.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, fErrorPlaylistId);

                    } // end if

                    else if (playlist != null) {

                        // Order: status, AudioService notified, currentPlaylist replaced, EXPANDED
                        // broadcast, then the optional save, which moves status to SAVING and then
                        // to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(fPlaylist);

                        // Let the host Activity know that a new playlist was expanded
                        if (playlist != null) {

                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);

                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist becomes the current one
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);

                        } // end if

                        if (save) {

                            // Saves the expanded playlist, not the one loaded earlier.
                            savePlaylist(playlist, filename);

                        }

                    } // end else if

                    else {

                        // Reached when getResources() or the expander was null, or when build()
                        // gave no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, fErrorPlaylistId);

                    } // end else

                } // end if

                // Otherwise, there is no playlist to expand
                else {

                    // Expanding needs a playlist from an earlier successful LOAD.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                } // end else

            } // end else if

            // If the GUI component wants to save a playlist...
            else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again. A null currentPlaylist ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            } // end else

            // Otherwise, the commanding component wants to cancel loading the playlist...
            else if (ACTION_CANCEL.equals(action)) {

                // Cancelling is handled in onStartCommand().

            } // end else if

        } // end if - intent argument passed to onHandleIntent() was not null

    } // end onHandleIntent()

    /**
     * Runs on the main thread before the intent is queued, so CANCEL reaches running work at once
     * instead of waiting behind it on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                // Work that has not started yet checks this flag, since it has no loader or
                // expander to cancel.
                cancelled = true;

                if (loader != null) {

                    loader.state = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;

                } // end if

                if (expander != null) {

                    expander.cancel();

                } // end if

                // Stop the service
                stopSelf();

            } // end if

        } // end if

        // Call the IntentService.onStartCommand()
        // method that will request this service to
        // handle any intent object like this one.
        return super.onStartCommand(intent, flags, startId);

    } // end onStartCommand()

} // end class
