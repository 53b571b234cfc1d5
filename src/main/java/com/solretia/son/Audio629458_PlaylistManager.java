/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast whose action starts with ACTION_PREFIX. Progress
 * is kept as a PlaylistStatus, both in a volatile field and in private SharedPreferences, so
 * static helpers such as readStatus can check it without a service reference. A loaded or expanded
 * playlist is kept in a static field, and EXPAND and SAVE read it, so they need an earlier
 * successful LOAD or a setCurrentPlaylist call. Cancel requests arrive through onStartCommand on
 * the main thread and flag the shared loader and expander, which the worker checks afterwards.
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

public class Audio629458_PlaylistManager extends IntentService {
	private static final String PREFS_NAME = "com.solretia.son.Audio629458.PlaylistManager";
	public static final String ACTION_PREFIX = "com.solretia.son.Audio629458.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String EXTRA_FILENAME = "com.solretia.son.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.solretia.son.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.solretia.son.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.solretia.son.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.solretia.son.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.solretia.son.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solretia.son.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.solretia.son.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solretia.son.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile; it
	 * always matches the last value passed to saveStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand and never reset here, so once set, later LOAD and EXPAND requests
	 * handled by this instance report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the current loader or expander so the main thread can flag it; savePlaylist also
	 * reuses the loader field for writing.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public Audio629458_PlaylistManager() {
		super("Audio629458_PlaylistManager");
	}

	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, so a cached file is accepted
	 * however old; a LOAD intent without this extra uses the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio629458_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * An absent key yields UNKNOWN; a stored value is the enum name written by saveStatus and is
	 * parsed back with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * commit writes synchronously, which is acceptable because setStatus runs on the worker thread
	 * during request handling.
	 */
	private void saveStatus(String prefName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(prefName, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * The field is updated first because sendErrorBroadcast and the not-loaded broadcast read it,
	 * so callers must set the status before broadcasting.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", status);
	}
	
	private void sendSavedBroadcast(String filename) {
		Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Filename and playlist id are added only when non-null, so receivers must allow for either
	 * extra to be missing.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);			
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Returns a playlist only when the load succeeds and passes the age check; NOT_FOUND, STALE
	 * and ERROR_LOADING all return null with the matching status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		long loadedAt;
		long age;
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	        try {
	        	// Taken before loading, so age is measured from when the request started.
	        	loadedAt = System.currentTimeMillis();
				loader.load(this, filename);
				// Returns null. A cancelled load leaves the status unchanged, a failed one sets
				// ERROR_LOADING. onHandleIntent then decides between CANCELLED_LOADING and
				// PLAYLIST_NOT_LOADED.
				if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.isFailed())
					return null;
	        	age = loadedAt - loader.timestamp;
	        	// Example: with maxAgeMillis 86400000 and loader.timestamp 90000000 ms before
	        	// loadedAt, age is 90000000 > 86400000, giving STALE and null; a timestamp after
	        	// loadedAt gives a negative age, also STALE; maxAgeMillis of 0 skips the check.
	        	if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
	        		setStatus(PlaylistStatus.STALE);
	        	} else {
	        		result = loader.toPlaylist(this);
			        setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent stores the playlist as current
					// and broadcasts it.
					AudioService.onPlaylistLoaded(result);
	        	}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
		return result;
	}
	
	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING with an error broadcast; a
	 * successful write ends in SAVED with a PLAYLIST_SAVED broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist pl, String filename) {
    	if ((pl == null) || (filename == null) || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		sendErrorBroadcast(filename, null);
    		return;
		}		
		setStatus(PlaylistStatus.SAVING);
		// Kept in the shared loader field; onDestroy leaves it uncancelled while the status is
		// SAVING.
		loader = new Playlist.PlaylistLoader(pl);
		if (loader == null)
			return;
		try {
			loader.save(this, filename);
	        setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(filename);	        
		} catch (IOException e) {
			e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		sendErrorBroadcast(filename, null);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any onHandleIntent call, which every broadcast path needs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ( (intent != null) && ACTION_CANCEL.equals(intent.getAction()) ) {
			cancelled = true;
			Playlist.PlaylistLoader l = loader;
			if (l != null) {
				l.state = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
			}
			Playlist.PlaylistExpander e = expander;
			if (e != null) {
				e.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued through super, and its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String extraFilename;
		Playlist pl;
		
		if (intent == null)
			return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			extraFilename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if ((extraFilename == null) || "".equals(extraFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
        		sendErrorBroadcast(extraFilename, null);
        		return;
			}
			pl = loadPlaylist(extraFilename, maxAgeMillis);
			// Cancellation is checked first, so a load that returned a playlist while a cancel
			// arrived is reported as CANCELLED_LOADING instead of loaded.
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(extraFilename, null);
			} else if (pl != null) {
				if (pl != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	// Stored before broadcasting so receivers calling getCurrentPlaylist see the
			    	// new playlist.
			    	Audio629458_PlaylistManager.setCurrentPlaylist(pl);
					broadcastIntent.putExtra(EXTRA_FILENAME, extraFilename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries whatever status loadPlaylist left, for example STALE or NOT_FOUND, so
				// receivers can tell why nothing loaded.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, extraFilename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}			
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist currentPlaylist = getCurrentPlaylist();
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
			} else {
				String currentPlaylistId = currentPlaylist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving, but a null one does not, and savePlaylist
				// then reports ERROR_SAVING.
				boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist expandedPlaylist = null;
				// Reflects cancel requests received earlier in this instance's life, before
				// expansion starts.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, currentPlaylist.id);
				} else if (currentPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Metadata is copied so the expanded playlist keeps the description,
							// artwork, category and owner class, while tracks come from the four
							// string-array resources.
							expander.description = currentPlaylist.description;
							expander.artwork = currentPlaylist.artwork;
							expander.category = currentPlaylist.category;
							expander.ownerClassName = currentPlaylist.ownerClassName;
							expandedPlaylist = expander.addTracks(
								files, 
								titles, 
								descriptions, 
								trackTypes
							)
							.build();
						}
					}
				}
				// Checked before the result so an expander cancelled during addTracks or build is
				// reported as CANCELLED_EXPANDING even if it produced a playlist.
				if ((expander != null) && expander.isCancelled()) { 
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, currentPlaylistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(currentPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);						
						// Replaces the current playlist before broadcasting, so receivers and
						// later SAVE requests use the expanded one.
						Audio629458_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);	
					}
					// Saving runs in the same handler call, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING, and isSavingOrExpanding sees each
					// step.
					if (saveAfter)
						savePlaylist(expandedPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, currentPlaylistId);					
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			// The status is set before savePlaylist validates its input, so a missing current
			// playlist moves it from SAVING to ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			pl = getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(pl, filename);
		} else if (ACTION_CANCEL.equals(action)) {
		}		
	}

	@Override
	public void onDestroy() {
		// A loader held for saving is not flagged here, so a write in progress is not cancelled
		// through this path; the expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			// stop a load that is still in progress
			Playlist.PlaylistLoader l = loader;
			if ((l != null) && (l.isRunning() || l.isPending()))
				l.state = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
		}
		Playlist.PlaylistExpander e = expander;
		if ((e != null) && (e.isRunning() || e.isPending()))
			e.cancel();
		super.onDestroy();
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Lets other components choose the playlist that later EXPAND and SAVE requests work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);		
		return (status == PlaylistStatus.EXPANDING);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
