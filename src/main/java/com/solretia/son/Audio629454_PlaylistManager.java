/*
 * Runs playlist jobs named by intent actions. LOAD reads a saved playlist and checks its age.
 * EXPAND builds a fuller playlist from the current one and four string-array resources, saving it
 * if asked. SAVE writes the current playlist to a file. IntentService passes intents to
 * onHandleIntent one at a time on a worker thread, while CANCEL acts at once in onStartCommand by
 * flagging the running loader or expander. Each step records a PlaylistStatus through setStatus,
 * which also persists it, and outcomes go out as local broadcasts; the static currentPlaylist
 * links the jobs.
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
 * PlaylistManager loads, constructs, saves and maintains Playlists sent
 * to it via Intents.
 *   
 * <p />The PlaylistManager should not be started unless an Intent is available
 * to hand it to initiate an action.
 *   
 * @see Playlist
 *
 */
public class Audio629454_PlaylistManager extends IntentService {

	/**
	 * Static so the playlist outlives any one service instance. LOAD and EXPAND replace it only on
	 * success, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, so it is volatile.
	 */
	private volatile boolean cancelled;

    /**
     * setStatus keeps this in step with the SharedPreferences copy. broadcastError and
     * PLAYLIST_NOT_LOADED send its current name, so set it before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Broadcaster for sending Intents with notifications
    private LocalBroadcastManager broadcaster;

	// PlaylistLoader lets us track the state of a loading a
    // playlist so we can be sure to cancel it if the PlaylistManager
    // is cancelled while loading.
    private volatile Playlist.PlaylistLoader loader;
    
	// PlaylistExpander lets us track the state of expanding a
    // playlist so we can be sure to cancel it if the PlaylistManager
    // is cancelled while expanding.
    private volatile Playlist.PlaylistExpander expander;	
    
	/** 
	 * Create PlaylistManager to load, construct, save and
	 * maintain Playlists.
	 */
	public Audio629454_PlaylistManager() {
		// The name that will be used to label an independent thread that
		// we execute when an Intent arrives.
		super("Audio629454_PlaylistManager");
    }
	
	/**
	 * Create an Intent that starts the PlaylistManager to load the Playlist
	 * from the specified file without any limit on its age.
	 *   
	 * @param appContext the Context used to address the PlaylistManager
	 * @param aFileName the name of the file containing the Playlist to be loaded
	 * @return Intent configured to load the Playlist with the matching file name
	 */
	static Intent createLoadIntent(Context appContext, String aFileName) {

		// The action must match the LOAD string tested in onHandleIntent. A max age of 0 turns off
		// the age check; without the extra, onHandleIntent would apply one day.
		final Intent loadIntent = new Intent("com.solretia.son.Audio629454.PlaylistManager.action.LOAD", null, 
											 appContext, Audio629454_PlaylistManager.class);

		// Set the file name extra
		loadIntent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", aFileName);

		// Set the max age extra
		loadIntent.putExtra("com.solretia.son.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		// Nothing runs until the returned intent is passed to startService, which queues it for
		// onHandleIntent.
		return loadIntent;
	}

	/**
	 * Load the playlist from the file with the specified file name
	 *   
	 * @param fileName the name of the file containing the Playlist to be loaded
	 * @param maxAgeMilliSecs maximum age in milliseconds for loading a Playlist;
	 * zero or less means no limit
	 * @return the loaded Playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {

		// When the loader is cancelled, no status is set here and null is returned, so the status
		// stays LOADING.
		Playlist playlist = null;

		// Stored in the field before loading so a CANCEL or onDestroy can cancel it while load
		// runs.
		loader = new Playlist.PlaylistLoader();

		if (null != loader) {
			try {
				// Taken before load so the time spent loading does not count toward the age.
				long now = System.currentTimeMillis();

				// Try to load the raw playlist based on the argument.
				loader.load(this, fileName);

				// If we have not been cancelled
				if ((!loader.isCancelled()) && (!loader.isFailed())) {

					// Example: with maxAgeMilliSecs 86400000 (one day) and a save 25 hours ago,
					// age is 90000000, so the playlist is STALE. A negative age, from a saved time
					// later than now, is also STALE, but only when a limit is set.
					long age = (now - loader.timestamp);

					// Set as STALE if the Playlist data was loaded but is too old.
					if ((maxAgeMilliSecs > 0) && 
							((age < 0) || (age > maxAgeMilliSecs) )) {

						// The playlist stays null, so the caller broadcasts PLAYLIST_NOT_LOADED
						// with status STALE.
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only reached when no limit was given or the age is within it. Example: a
						// max age of 0 always reaches here, whatever the saved time.
						playlist = loader.toPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService is told here, inside loadPlaylist. That happens before
						// onHandleIntent checks for cancellation and before currentPlaylist is
						// replaced.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					// The caller then finds a null playlist and no cancellation, so it broadcasts
					// PLAYLIST_NOT_LOADED carrying ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// first for NOT_FOUND to be reported.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				// Any other read failure is reported as ERROR_LOADING, the same status a failed
				// loader gives.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null for a cancelled, stale, failed, missing or unreadable load. The status set above
		// tells which, except after a cancellation.
		return playlist;
	}


	/**
	 * 
	 * Read the value of the PlaylistStatus from the SharedPreferences
	 * 
	 * @param context valid Context to use to retrieve preferences
	 * @return the value of the PlaylistStatus from the SharedPreferences
	 * or the value UNKNOWN if the status key is not found.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		// Must use the same preferences file and key as putStatus.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Read through the caller's context, so any component can see the status the service last
		// committed, even after the service has stopped.
		SharedPreferences preferences =  context.getSharedPreferences(
					"com.solretia.son.Audio629454.PlaylistManager",
					Context.MODE_PRIVATE);

		// Until the first setStatus has committed, the key is absent and UNKNOWN is returned.
		if ((null != preferences) && 
		   (preferences.contains("STATUS"))) {

			// valueOf throws IllegalArgumentException for a stored name that is not a
			// PlaylistStatus constant, for example after a constant is renamed.
			status = PlaylistStatus.valueOf(
						preferences.getString(
							"STATUS", 
							PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
    
    
	/**
	 * Get action string prefix.
	 * @return a String containing the prefix that must used by all action
	 * Intents sent to the PlaylistManager
	 */
	public static String getActionPrefix() {
		// Every action string this service accepts starts with this prefix.
		return "com.solretia.son.Audio629454.PlaylistManager.";
	}

	
	/**
	 * Set the Playlist to the specified value
	 * @param playlist Valid Playlist to be used as the current Playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {

		// Only the shared field changes: no status is written and nothing is broadcast. Passing
		// null makes a later EXPAND end with ERROR_EXPANDING and a SAVE with ERROR_SAVING.
		currentPlaylist = playlist;
	}

	/**
	 * Save the specified playlist to the file with the specified name.
	 * 
	 * @param playlist the playlist to save - ideally the expanded Playlist
	 * @param fileName the name to be used to save the Playlist
	 */
	private void savePlaylist(Playlist playlist, String fileName) {

		// Bail immediately if any value is bad
		if ((null == playlist) || 
			(null == fileName) ||
			("".equals(fileName))) {

			// A null file name is left out of the error broadcast.
			setStatus(PlaylistStatus.ERROR_SAVING);

			// An empty file name is still sent in the FILENAME extra, since only null is left out.
			broadcastError(fileName, null /* playlist id */);
		} else {

			// A playlist is being saved
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field. onDestroy leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (null != loader) {
				try {
					// Try to save the playlist
					loader.save(this, fileName);

					// Status is written before the broadcast so receivers that call readStatus see
					// SAVED.
					setStatus(PlaylistStatus.SAVED);

					// The broadcast holds only the file name, not the status.
					broadcastSaved(fileName);

					// Success so return
					return;
				} catch (IOException e) {
					// Falls through to the shared error path below.
					e.printStackTrace();
				}
			}

			// If an error occurs we pass through this code
			setStatus(PlaylistStatus.ERROR_SAVING);

			// Reached only when save threw an IOException, since the success path returns above.
			broadcastError(fileName, null /* playlist id */);
		}
	}

	/**
	 * Set the value of the PlaylistStatus
	 * @param status the status value to be set
	 */
	private void setStatus(PlaylistStatus status) {

		// Set the state of the PlaylistManager
		this.status = status;

		// Save the state in the SharedPreferences so it
		// can be retrieved by any activity
		putStatus("STATUS", status);
	}
    
	/**
	 * Broadcast a message that the file was saved.
	 * @param fileName the name of the file that has just been saved.
	 */
	private void broadcastSaved(String fileName) {

		// Create the Intent
		final Intent broadcastIntent = new Intent();

		// LocalBroadcastManager delivers only to receivers in this process.
		broadcastIntent.setAction("com.solretia.son.Audio629454.PlaylistManager.broadcast.PLAYLIST_SAVED");

		// Add the default category
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add and extra field so we can identify any saved playlist
		broadcastIntent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", fileName);

		// Send the PLAYLIST_SAVED broadcast
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Write the specified state value using the
	 * key provided.
	 * @param key the key to the state, for example STATUS
	 * @param state the state to be written
	 */
	private void putStatus(String key, PlaylistStatus state) {

		// Obtain the SharedPreferences object
		SharedPreferences preferences =  getSharedPreferences(
								"com.solretia.son.Audio629454.PlaylistManager", 
								Context.MODE_PRIVATE);

		if (null != preferences) {
			SharedPreferences.Editor prefsEditor = preferences.edit();

			if (null != prefsEditor) {
				// The enum's name is stored, so readStatus can turn it back with valueOf.
				prefsEditor.putString(key, state.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// value once setStatus returns. Here it runs on the worker thread.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Broadcast a message that there was an error
	 * processing the specified file name.
	 * @param fileName the name of the file that caused the error
	 * @param playlistId the id of the Playlist
	 */
	private void broadcastError(String fileName, String playlistId) {

		// Create the Intent
		final Intent broadcastIntent = new Intent();

		// Reports the current status, so callers set the error status first. A null file name or
		// playlist id is left out, and receivers read null for it.
		broadcastIntent.setAction("com.solretia.son.Audio629454.PlaylistManager.broadcast.ERROR");

		// Add the default category
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add the status
		broadcastIntent.putExtra("com.solretia.son.PlaylistManager.extra.STATUS", 
				status.name());
        
		// Add the file name
        if (null != fileName){
        	broadcastIntent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", 
        						     fileName);
        }

        // Add the playlist id 
        if (null != playlistId){
        	broadcastIntent.putExtra("com.solretia.son.PlaylistManager.extra.PLAYLIST_ID", 
        			playlistId);
        }
        
		// Send the ERROR broadcast
		broadcaster.sendBroadcast(broadcastIntent);		
    }
    
    
	/**
	 * Get the current loaded Playlist.
	 * @return the current loaded Playlist
	 */
	static Playlist getCurrentPlaylist() {
		// Null until a LOAD or EXPAND succeeds or setCurrentPlaylist runs in this process, since
		// the field lives only in memory.
		return currentPlaylist;
	}

	/** 
	 * Check whether the PlaylistManager is expanding.
	 * @param context valid Context to use to get the current status
	 * @return true if expanding in progress, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {

		// These checks read the persisted status, not a service field, so they work without a
		// running service. The value is the last one written and survives the process.
		return readStatus(context).equals(
						PlaylistStatus.EXPANDING);
	}

	/** 
	 * Return true if playlist is loading or expanding.
	 * @param context valid Context to use to get the current status
	 * @return true if loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {

		// The status is read once, so both tests check the same value.
		PlaylistStatus readStatus = readStatus(context);

		return 	readStatus.equals(
					PlaylistStatus.LOADING) ||
				readStatus.equals(
					PlaylistStatus.EXPANDING);
	}

	/** 
	 * Return true if playlist is saving or expanding.
	 * @param context valid Context to use to get the current status
	 * @return true if saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus readStatus = readStatus(context);

		return 	readStatus.equals(
					PlaylistStatus.SAVING) ||
				readStatus.equals(
						PlaylistStatus.EXPANDING);
	}

	/**
	 * Perform any required initial actions when the PlaylistManager is created.  
	 */
	@Override
	public void onCreate() {
		
		// Call the base class - essential
		super.onCreate();

		// Get the broadcaster for sending Intents to
		// anyone interested in the status of the PlaylistManager
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancel running work when the PlaylistManager is destroyed.
	 */
	@Override
	public void onDestroy() {

		// Cancel a running load unless we are saving
		if ((status != PlaylistStatus.SAVING) &&
			(loader != null) && (loader.isPending() || loader.isRunning())) {

			// Cancels by setting the loader state directly. While status is SAVING the loader is
			// skipped, so a save in progress is not cut off.
			loader.state = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;

		}
		
		// The expander is cancelled whatever the status, unlike the loader above.
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {

			expander.cancel();
		}
		
		// Now calls the base class
		super.onDestroy();
	}	

	/**
	 * Process all Intents to load, expand, save, or cancel an existing
	 * playlist
	 * @param intent the Intent that specifies the action to be taken
	 */
	@Override	
	protected void onHandleIntent(Intent intent) {

		// IntentService can pass a null intent; nothing is done for it.
		if (null == intent) {
			return;
		}

		// Get the action from the Intent
		String action = intent.getAction();

		// Decide how to proceed based on the Intent's action string
		if ("com.solretia.son.Audio629454.PlaylistManager.action.LOAD".equals(action)) {

			// A playlist is being loaded
			setStatus(PlaylistStatus.LOADING);

			// The default of 86400000 ms is 24 × 60 × 60 × 1000, one day. It applies only when the
			// extra is absent.
			String fileName = intent.getStringExtra("com.solretia.son.PlaylistManager.extra.FILENAME");
			// Defaults to one day
			long maxAgeInMilliSecs = intent.getLongExtra("com.solretia.son.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					86400000L);

			// A null or empty file name fails at once, before any loader is created.
			if ((null == fileName) || ("".equals(fileName))) {
				// Example: a LOAD with no FILENAME extra sets ERROR_LOADING and sends ERROR with
				// no FILENAME extra. PLAYLIST_NOT_LOADED is not sent in this case.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null /* playlist id */);
				return;
			}

			// Try to load the playlist
			Playlist playlist = loadPlaylist(fileName, maxAgeInMilliSecs);

			// If the load has been cancelled
			if (cancelled || 
					(loader != null && loader.isCancelled()) || 
					(expander != null && expander.isCancelled())) {
				// Cancellation wins over a loaded playlist: the result is dropped and
				// currentPlaylist is unchanged.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				// cancelled is never cleared in this class, so after a CANCEL reaches this
				// instance, every later LOAD it handles also ends as CANCELLED_LOADING.
				broadcastError(fileName, null /* playlist id */);
			} else if (playlist != null) {

				// Send a broadcast to other listening components
				if (playlist != null) {
					// On success currentPlaylist is replaced before the broadcast, so receivers
					// can read it by the id sent.
					final Intent broadcastIntent = new Intent();
					// Unlike PLAYLIST_NOT_LOADED, this broadcast carries no status extra; it names
					// the file and the loaded playlist's id.
					broadcastIntent.setAction("com.solretia.son.Audio629454.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Set the current Playlist
					currentPlaylist = playlist;

					// Add the file name of the playlist just loaded
					broadcastIntent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", fileName);
					// Add the id of the playlist just loaded
					broadcastIntent.putExtra("com.solretia.son.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

					broadcaster.sendBroadcast(broadcastIntent);						
				}

			} else {
				// Create the Intent
				final Intent broadcastIntent2 = new Intent();

				// Status here is STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent2.setAction("com.solretia.son.Audio629454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

				// Add the default category
				broadcastIntent2.addCategory(Intent.CATEGORY_DEFAULT);

				// Add the status
				broadcastIntent2.putExtra("com.solretia.son.PlaylistManager.extra.STATUS", status.name());

				// Add the file name of the playlist that was not loaded
				broadcastIntent2.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", fileName);

				// Send the PLAYLIST_NOT_LOADED broadcast
				broadcaster.sendBroadcast(broadcastIntent2);		
			}
		} else if ("com.solretia.son.Audio629454.PlaylistManager.action.EXPAND".equals(action)) {
			// A playlist is being expanded
			setStatus(PlaylistStatus.EXPANDING);

			// Local copy, so a later setCurrentPlaylist cannot change the playlist in the middle
			// of this expansion.
			Playlist playlistToExpand = currentPlaylist;

			// Only attempt to perform an expansion if we have a non-null
			// Playlist to expand
			if (playlistToExpand != null) {
				// Playlist id
				String playlistId = playlistToExpand.id;
				// Stays null when CANCEL came first or getResources gave null, which leads to one
				// of the error branches below.
				Playlist playlist = null;

				// Get the resources to expand
				int filesResId = intent.getIntExtra("com.solretia.son.PlaylistManager.extra.FILES_RES_ID", 0);
				// A missing resource id extra gives 0, which names no resource, so getStringArray
				// throws Resources.NotFoundException. All four ids are required.
				int titlesResId = intent.getIntExtra("com.solretia.son.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.solretia.son.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.solretia.son.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				// The file name is used only for the save after expanding; the expansion itself
				// reads no file.
				String fileName = intent.getStringExtra("com.solretia.son.PlaylistManager.extra.FILENAME");

				// Example: a non-empty FILENAME with SAVE_AFTER_EXPANDING true turns saving on. An
				// empty name, or the flag missing or false, leaves it off.
				boolean saveAfterExpanding = false;

				// A null file name passes this check; savePlaylist then reports ERROR_SAVING.
				if ((!"".equals(fileName)) &&
						(intent.getBooleanExtra(
								"com.solretia.son.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false))) {
					saveAfterExpanding = true;
				}

				// Try to expand the playlist using the resources provided
				// as parameters.
				if (cancelled) {	
					// A CANCEL received before this point skips the expansion.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// The ERROR broadcast carries CANCELLED_EXPANDING and the playlist id, with no
					// file name.
					broadcastError(null /*filename */, playlistToExpand.id);
				} else if (playlistToExpand != null) {

					Resources resources = getResources();

					if (resources != null) {
						// Stored in the field so CANCEL and onDestroy can cancel it during
						// addTracks and build.
						expander = new Playlist.PlaylistExpander(
								playlistToExpand.id, 
								playlistToExpand.title);

						if (expander != null) {						
							// Capture the resources in string form to be used a parameters
							String[] fileNames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);	
							String[] trackTypes =  resources.getStringArray(trackTypesResId);

							// Setup Playlist Details
							expander.author = playlistToExpand.author;
							// The built playlist takes its id and title through the constructor
							// and the author, description, artwork and owner class from these
							// fields; only its tracks come from the four resource arrays.
							expander.description = playlistToExpand.description;
							expander.artwork = playlistToExpand.artwork;
							expander.ownerClassName = playlistToExpand.ownerClassName;

							// The expander's cancel flag is tested only after build returns, so a
							// cancel during addTracks or build still produces a playlist here.
							playlist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Check expansion was not cancelled
				if ((expander != null) && (expander.isCancelled())) {
					// Cancellation is checked after building and wins over a built playlist.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null /*filename */, playlistId);
				} else if (playlist != null) {

					// A playlist has been expanded
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is passed the source playlist, while currentPlaylist is set to
					// the built one just below.
					AudioService.onPlaylistExpanded(playlistToExpand);

					// Send a broadcast about the expanded playlist
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.solretia.son.Audio629454.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Set the current Playlist
						currentPlaylist = playlist;

						// Only the id is sent, with no file name or status.
						broadcastIntent.putExtra("com.solretia.son.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);

						// Send broadcast about creation of the new expanded Playlist
						broadcaster.sendBroadcast(broadcastIntent);

					} 

					// Save the playlist if requested
					if (saveAfterExpanding) {
						// Saving follows the broadcast, so status moves from EXPANDED to SAVING,
						// then to SAVED or ERROR_SAVING.
						savePlaylist(playlist, fileName);
					}
				} else {
					// Reached when no playlist was built and the expander was not cancelled, for
					// example when getResources gave null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null /*filename */, playlistId);
				}
			} else {
				// With no current playlist, EXPAND needs a prior successful LOAD or a
				// setCurrentPlaylist call.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// The ERROR broadcast carries only the status, with neither a file name nor a
				// playlist id.
				broadcastError(null /*filename */, null /* playlist id */);
			}		
		} else if ("com.solretia.son.Audio629454.PlaylistManager.action.SAVE".equals(action)) {					
			// A playlist is being saved
			setStatus(PlaylistStatus.SAVING);

			// Save the playlist to the specified filename location
			savePlaylist(currentPlaylist, 
					intent.getStringExtra("com.solretia.son.PlaylistManager.extra.FILENAME"));
		} else if ("com.solretia.son.Audio629454.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	/**
	 * Handle any START requests received through an Intent by starting
	 * the service call.  This will cause the method onHandleIntent
	 * to be invoked by the service which runs as an independent thread.
	 * @param intent the Intent that specifies the action to be taken
	 * @param flags flags that provide additional information about the request.
	 * @param startId a token that represents this specific request
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Only process non-null Intents
		if (null != intent) {

			// Get the action from the Intent
			String action = intent.getAction();

			// Use extra information to stop running service
			if ("com.solretia.son.Audio629454.PlaylistManager.action.CANCEL".equals(action)) {

				// Set the flag used to cancel
				cancelled = true;

				// Cancel running loads
				if (loader != null) {
					// onStartCommand runs on the main thread while onHandleIntent works through a
					// queue. A CANCEL handled only there would wait behind the running job, so
					// cancellation is flagged here. The intent still goes to super and reaches the
					// empty branch later.
					loader.state = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
				}

				// Cancel running expansions
				if (expander != null) {
					// Both the loader and the expander are flagged from the main thread, so the
					// worker notices at its next cancellation check.
					expander.cancel();
				}

				// Stop this service
				stopSelf();
			}
		}

		// Do any other actions that are necessary by calling the superclass
		return super.onStartCommand(intent, flags, startId);
	}
	
	
}
