/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onStartCommand handles CANCEL on the main thread
 * before the intent is queued: it sets the cancelled flag and cancels any loader or expander in
 * flight, while onHandleIntent dispatches LOAD, EXPAND and SAVE. Every status change after
 * construction goes through setStatus, which keeps the field and a SharedPreferences entry in
 * step, so the static isLoading, isSaving and isExpanding checks can read progress without a
 * service instance. The loaded or expanded playlist is held in a static field that callers reach
 * through getCurrentPlaylist and setCurrentPlaylist.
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
 * 
 * Handles loading and saving playlists off the UI thread. Launched and
 * controlled with intents, and returns results using a local broadcast manager.
 * 
 * 
 */
public class Audio629447_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance. Successful LOAD and EXPAND replace it, and
	 * SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand writes it on the main thread and onHandleIntent reads it on
	 * the worker thread. Nothing resets it, so later LOAD and EXPAND intents handled by this
	 * instance also report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Each holds the latest expander or loader so that CANCEL and onDestroy can reach it from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Mirrors the last status persisted. broadcastError and the PLAYLIST_NOT_LOADED broadcast copy
	 * it into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio629447_PlaylistManager() {
		super("Audio629447_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. An intent with no max-age
	 * extra gets 86400000 ms, one day, in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(
				"com.solretia.son.Audio629447.PlaylistManager.action.LOAD", null, context,
				Audio629447_PlaylistManager.class);
		loadIntent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.solretia.son.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	/**
	 * Returns null when the load is cancelled, failed, stale, missing or unreadable. A cancelled
	 * load leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		// The loader is stored in the field before load runs, so a CANCEL arriving mid-load can
		// mark it cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before loading. For example, with maxAge 86400000 and a loader
				// timestamp two days earlier, loadTime is 172800000, which exceeds maxAge, so the
				// result is STALE and null. A timestamp later than now gives a negative loadTime
				// and is also stale.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled()) {

					if (loader.isFailed() == false) {
						long loadTime = now - loader.timestamp;
						if ((maxAge > 0) && ((loadTime < 0) || (loadTime > maxAge))) {
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = loader.toPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// Runs only for a fresh load, before onHandleIntent sends
							// PLAYLIST_LOADED.
							AudioService.onPlaylistLoaded(playlist);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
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
	 * Reads the persisted value rather than the field, so it works from any context. A missing key
	 * yields UNKNOWN. valueOf throws IllegalArgumentException if the stored text is not a constant
	 * name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistManagerPrefs = context
				.getSharedPreferences("com.solretia.son.Audio629447.PlaylistManager", MODE_PRIVATE);
		if (playlistManagerPrefs != null && playlistManagerPrefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(playlistManagerPrefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;

	}

	/**
	 * Matches the start of the action and broadcast names, but not the extra keys, which use a
	 * different prefix.
	 */
	public static String getActionPrefix() {
		return "com.solretia.son.Audio629447.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
	 * with an error broadcast. An IOException takes the same path. Only success returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Callers use this instead of assigning the field, so the persisted copy read by readStatus
	 * never lags.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.solretia.son.Audio629447.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences playlistManagerPrefs = getSharedPreferences(
				"com.solretia.son.Audio629447.PlaylistManager", MODE_PRIVATE);
		if (playlistManagerPrefs != null) {
			SharedPreferences.Editor playlistManagerPrefsEditor = playlistManagerPrefs
					.edit();
			if (playlistManagerPrefsEditor != null) {
				playlistManagerPrefsEditor.putString(key, status.name());
				// commit writes synchronously and its boolean result is ignored. This runs on the
				// worker thread, except when onCreate-free paths call it.
				playlistManagerPrefsEditor.commit();
			}
		}
	}

	/**
	 * Receivers tell the kind of error apart by the STATUS extra, so setStatus must run before
	 * this. FILENAME and PLAYLIST_ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.solretia.son.Audio629447.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast
				.putExtra("com.solretia.son.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.solretia.son.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand may finish with
	 * a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method relies on this having run first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is marked cancelled only when the status is not SAVING. A pending or running
		// expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ("com.solretia.son.Audio629447.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.solretia.son.PlaylistManager.extra.FILENAME");
			long maxAge = intent.getLongExtra(
					"com.solretia.son.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
			// An empty or missing filename fails at once, without creating a loader.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist newPlaylist = loadPlaylist(filename, maxAge);
				// Checked after loading, so a cancel during the load gives CANCELLED_LOADING even
				// if a playlist was built. The expander checked here may be left over from an
				// earlier EXPAND in this instance.
				if (cancelled
						|| ((loader != null) && loader.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (newPlaylist != null) {
					if (newPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast
								.setAction("com.solretia.son.Audio629447.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending, so receivers that call getCurrentPlaylist see the
						// new playlist.
						currentPlaylist = newPlaylist;
						broadcast.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME",
								filename);
						broadcast.putExtra("com.solretia.son.PlaylistManager.extra.PLAYLIST_ID",
								newPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					// STATUS tells receivers why nothing was loaded: STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent broadcast = new Intent();
					broadcast
							.setAction("com.solretia.son.Audio629447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.solretia.son.PlaylistManager.extra.STATUS",
							status.name());
					broadcast.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME",
							filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		} else if ("com.solretia.son.Audio629447.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist newPlaylist = null;
			Playlist oldPlaylist = currentPlaylist;
			String oldPlaylistId = null;
			if (oldPlaylist != null) {
				oldPlaylistId = oldPlaylist.id;
				// Resource ids default to 0 when the extra is absent.
				int filesResId = intent.getIntExtra(
						"com.solretia.son.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(
						"com.solretia.son.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra(
						"com.solretia.son.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(
						"com.solretia.son.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent
						.getStringExtra("com.solretia.son.PlaylistManager.extra.FILENAME");
				// A null filename passes this check. savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean shouldSave = ((!"".equals(filename)) && (intent
						.getBooleanExtra(
								"com.solretia.son.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false)));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
				} else if (oldPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(oldPlaylist.id,
								oldPlaylist.title);
						if (expander != null) {
							String[] tracks = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							// Carries the old playlist's metadata onto the expanded one, because
							// the expander starts with only id and title.
							expander.description = oldPlaylist.description;
							expander.artwork = oldPlaylist.artwork;
							expander.author = oldPlaylist.author;
							expander.category = oldPlaylist.category;
							expander.ownerClassName = oldPlaylist.ownerClassName;
							newPlaylist = expander.addTracks(tracks, titles, descriptions,
									trackTypes).build();
						}
					}
				}
				// A cancelled expander discards newPlaylist and leaves currentPlaylist unchanged.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
				} else {
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the old playlist, before currentPlaylist is
						// swapped below.
						AudioService.onPlaylistExpanded(oldPlaylist);
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction("com.solretia.son.Audio629447.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcast.putExtra(
									"com.solretia.son.PlaylistManager.extra.PLAYLIST_ID",
									newPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Runs after the EXPANDED broadcast, so the status moves on to SAVING and
						// then SAVED or ERROR_SAVING.
						if (shouldSave) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
			} else {
				// With no current playlist there is nothing to expand, so the error broadcast
				// carries neither a filename nor an id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.solretia.son.Audio629447.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever the static field holds, so a null there ends in ERROR_SAVING.
			savePlaylist(currentPlaylist,
					intent.getStringExtra("com.solretia.son.PlaylistManager.extra.FILENAME"));
		} else if ("com.solretia.son.Audio629447.PlaylistManager.action.CANCEL"
				.equals(action)) {
			// No-op, since we use onStartCommand for cancel.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here because queued intents run only after the current one finishes. The
			// CANCEL intent still reaches super, gets queued, and later hits the empty branch in
			// onHandleIntent.
			if ("com.solretia.son.Audio629447.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancellation of any
				// active loader or expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
