/*
 * Runs playlist loading, expansion and saving as queued background work, one intent at a time on a
 * worker thread, and reports each result through local in-app broadcasts. Callers build an intent
 * with one of the action strings, and onHandleIntent dispatches it, setting a PlaylistStatus at
 * each stage. Each status is also written to private shared preferences, so the static readStatus
 * helpers can query progress from any context. A load or expansion result is kept in a static
 * shared playlist, which a later expand or save intent takes as its input, so those depend on an
 * earlier load, expansion or setSharedPlaylist call. A cancel intent is acted on early, on the
 * main thread in onStartCommand, by flagging the running loader and expander.
 */
package com.solretia.son;

import static com.solretia.son.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.solretia.son.Playlist.PlaylistExpander;
import com.solretia.son.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, each instance stops itself once its queue of intents is empty, so the
 * instance fields below last only for one batch of queued work.
 */
public class Audio629457_PlaylistManager extends IntentService
{
    /**
     * Set in onCreate. Every broadcast below goes through it, so results reach only receivers
     * registered within this app's process.
     */
    private LocalBroadcastManager broadcaster;

    private static final String PREFS_NAME = "com.solretia.son.Audio629457.PlaylistManager";
    /**
     * The status is stored under this key, in the preferences file named above, as the enum
     * constant's name.
     */
    public static final String PREFS_KEY = "STATUS"; 
    private static final String ACTION_LOAD_PLAYLIST = "com.solretia.son.Audio629457.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.solretia.son.Audio629457.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.solretia.son.Audio629457.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.solretia.son.Audio629457.PlaylistManager.action.CANCEL";
    protected static final String BROADCAST_LOADED_PLAYLIST = "com.solretia.son.Audio629457.PlaylistManager.broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_NOT_LOADED_PLAYLIST = "com.solretia.son.Audio629457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_EXPANDED_PLAYLIST = "com.solretia.son.Audio629457.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_SAVED_PLAYLIST = "com.solretia.son.Audio629457.PlaylistManager.broadcast.PLAYLIST_SAVED";
    protected static final String BROADCAST_ERROR = "com.solretia.son.Audio629457.PlaylistManager.broadcast.ERROR";

    protected static final String EXTRA_FILENAME = "com.solretia.son.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_MAX_AGE_MILLISECS = "com.solretia.son.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_FILES_RES_ID = "com.solretia.son.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = "com.solretia.son.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solretia.son.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.solretia.son.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solretia.son.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_PLAYLIST_ID = "com.solretia.son.PlaylistManager.extra.PLAYLIST_ID";
    protected static final String EXTRA_STATUS = "com.solretia.son.PlaylistManager.extra.STATUS";

    public static String getPrefsName() {
        return PREFS_NAME; 
    }

    /**
     * Static, so it outlives single intents and service instances within the process. It is
     * replaced whenever a load or expansion succeeds and is broadcast.
     */
    private static Playlist sharedPlaylist = null;

    /**
     * These are written on the worker thread and read by onStartCommand and onDestroy on the main
     * thread, hence volatile. The cancelled flag is set by a cancel intent and is never cleared
     * here.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile PlaylistStatus status = UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Returns UNKNOWN until some status has been written. The stored string always comes from
     * putStatus as an enum name, so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null)
            if (prefs.contains(PREFS_KEY))
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY, UNKNOWN.name()));

        return status;
    }

    /**
     * Each predicate rereads preferences, so it reflects the last committed setStatus, which can
     * come from an instance that has since stopped.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return  ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        
        return  ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        
        return (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }
    
    public Audio629457_PlaylistManager()
    {
        super("Audio629457_PlaylistManager");
    }

    /**
     * An intent to be used to schedule a load of a playlist. No maximum age is 
     * passed, so the playlist is loaded regardless of how old it is.
     * @param context -     the context from which to pull application resources
     * @param filename -    the filename of the file to be loaded and created as 
     *                      a playlist object
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio629457_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check, because loadPlaylist applies only a limit greater than
        // zero. Leaving the extra out would instead apply the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) 
    {
        Playlist playlist = null;

         /* 
         * Gets data from the incoming Intent
         */
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                setStatus(LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if ((filename != null) && (!"".equals(filename)))
                {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // A null playlist can mean a real failure or a cancel. These flags tell the
                    // two apart, because a cancelled loader returns null without changing the
                    // LOADING status. The expander field is checked too, and it keeps whatever an
                    // earlier expand in this instance left.
                    if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled())))
                    {
                        // The not-loaded broadcast carries the status loadPlaylist left behind:
                        // NOT_FOUND, STALE or ERROR_LOADING.
                        if (playlist != null)
                            broadcastLoadedPlaylist(playlist, filename);
                        else
                            broadcastPlaylistNotLoaded(filename);
                    }
                    else
                    {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    // Reached for a null or empty filename, before any loader is created.
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                setStatus(EXPANDING);

                // Expansion builds on whatever playlist the last load or expansion stored. With
                // none there, the outer else reports ERROR_EXPANDING with neither filename nor id.
                Playlist source = getSharedPlaylist();
                String playlistId = null;
                String filename = null;
                boolean saveAfterExpand = false;

                if (source != null)
                {
                    playlistId = source.id;

                    // Missing resource ids read as 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still reads the save flag, and savePlaylist then rejects it
                    // with ERROR_SAVING. Only an empty string skips saving outright.
                    if (!"".equals(filename))
                        saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled)
                    {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                    }
                    else
                    {
                        if (source != null)
                        {
                            final Resources resources = getResources();
                        
                            if (resources != null)
                            {
                                // Assigned to the field so that a cancel intent arriving on the
                                // main thread can reach this expander while addTracks runs.
                                expander = new PlaylistExpander(source.id, source.title);
                                
                                if (expander != null)
                                {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = 
                                        resources.getStringArray(titlesResId);
                                    final String[] descriptions = 
                                        resources.getStringArray(descriptionsResId);
                                    final String[] trackTypeStrings = 
                                        resources.getStringArray(trackTypesResId);

                                    // The expander is built from the id and title only, so author
                                    // and artwork are copied across here.
                                    expander.author = source.author;
                                    expander.artwork = source.artwork;
                                    
                                    playlist = expander.addTracks(files, titles, descriptions, trackTypeStrings).build();
                                }
                            }
                       }
                    }

                    // Checked before the null test, so a cancel wins over whatever build returned.
                    if ((expander != null)  && (expander.isCancelled()))
                    {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(EXPANDED);

                        // The listener is given the source playlist, while the broadcast below
                        // publishes the newly built one.
                        AudioService.onPlaylistExpanded(source);

                        if (playlist != null)
                            broadcastExpandedPlaylist(playlist);

                        // Saving follows the broadcast, so receivers hear of the expansion before
                        // the status moves to SAVING.
                        if (saveAfterExpand)
                            savePlaylist(playlist, filename);
                    }
                    else
                    {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                setStatus(SAVING);

                // Saves the shared playlist as it currently stands. A null one yields
                // ERROR_SAVING.
                playlist = getSharedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {}
        }
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an I/O error. On cancel the
     * status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) 
    {
        Playlist playlist = null;

        loader = new PlaylistLoader();

        if (loader != null)
        {
            try 
            {
                // Taken before the load, so the age is measured from when the request started and
                // disk time doesn't count.
                final long timeBeforeLoadingMillisecs = System.currentTimeMillis();

                loader.load(this, filename);

                if ((loader.isCancelled()) || (loader.isFailed()))
                {
                    if (loader.isFailed())
                        setStatus(ERROR_LOADING);
                    return(playlist);
                }
         
                // For example, with the default limit of 86,400,000 ms, a file stamped 90,000,000
                // ms before the start is past the limit and STALE. A timestamp later than the
                // start gives a negative age and is also STALE.
                long ageMillisecs = timeBeforeLoadingMillisecs - loader.timestamp;
                if (maxAgeMillisecs > 0) 
                {
                    if ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))
                    {
                        setStatus(STALE);

                        return(playlist);
                    }
                }

                playlist = loader.toPlaylist(this);

                setStatus(FRESH);

                // Called only after a fresh load. The shared playlist itself is set later, by
                // broadcastLoadedPlaylist.
                AudioService.onPlaylistLoaded(playlist);
            } 
            catch (FileNotFoundException fnfe)
            {
                setStatus(NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return (playlist);    
    }

    /**
     * Leaves the shared playlist unchanged. It writes through a loader wrapping the given
     * playlist, then broadcasts either SAVED or an error.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) 
        {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(SAVING);

        // Replaces the loader field, so onDestroy sees this saving loader. The SAVING status set
        // just above keeps onDestroy from cancelling it.
        loader = new PlaylistLoader(playlist);
        if (loader != null)
        {
            try 
            {
                loader.save(this, filename);
                setStatus(SAVED);
                broadcastSaved(filename);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    @Override
    public void onCreate () {
        super.onCreate();

        this.broadcaster = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() 
    {
         // Cancel any loading or expansion still in progress, 
         // unless a save is underway
        if ((status != SAVING) && (loader != null))   
            if ((loader.isRunning()) || (loader.isPending()))
                loader.state = PlaylistLoader.LoaderStatus.CANCELLED;
        // Unlike the loader, the expander is cancelled whatever the current status.
        if ((expander != null) && ((expander.isRunning()) || (expander.isPending())))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        // Runs on the main thread as soon as the intent arrives, before it is queued, so a cancel
        // reaches the running loader or expander instead of waiting behind it.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = PlaylistLoader.LoaderStatus.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf without a start id asks the service to stop, which leads to onDestroy.
                // The cancel intent is still handed to super below, which queues it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 1000 * 60 * 60 * 24 evaluates to 86,400,000 ms, within int range before it is widened to
     * long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
                               // if a playlist is more than a day old, 
                               // it should be refreshed

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus(PREFS_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus status) 
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null)
            {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call right after setStatus sees the
                // new value.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastLoadedPlaylist(Playlist playlist, String filename) {

        if (playlist != null)
        {
            final Intent broadcastIntent = new Intent();

            broadcastIntent.setAction(BROADCAST_LOADED_PLAYLIST);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is replaced before sending, so a receiver that calls
            // getSharedPlaylist gets this playlist.
            setSharedPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) 
    {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_NOT_LOADED_PLAYLIST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever status was last set, so the caller must set it before broadcasting.
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastExpandedPlaylist(Playlist playlist) 
    {
        if (playlist != null)
        {
            final Intent broadcastIntent = new Intent();

            broadcastIntent.setAction(BROADCAST_EXPANDED_PLAYLIST);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Makes the expanded playlist the input for any later expand or save intent.
            setSharedPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastSaved(String filename) 
    {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_SAVED_PLAYLIST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Filename and id extras are added only when they are non-null, so receivers must cope with
     * either being absent. The status extra is always present.
     */
    private void broadcastError(String filename, String playlistId) 
    {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(broadcastIntent);
    }
}
