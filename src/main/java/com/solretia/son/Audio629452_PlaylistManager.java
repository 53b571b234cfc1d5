/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. A status value is kept both in a field and in
 * SharedPreferences, so the static helpers can ask about progress without a service instance.
 * Loaded and expanded playlists go into a static field that a later expand or save reads, so a
 * save or expand needs an earlier successful load. Cancel requests are handled in onStartCommand
 * on the main thread, so they reach the loader and expander while a job is still running.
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

public class Audio629452_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names use this prefix, while extras use the shorter EXTRA_PREFIX, so
	 * code matching on getActionPrefix() sees actions and broadcasts but not extra keys.
	 */
	private static final String ACTION_PREFIX = "com.solretia.son.Audio629452.PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.solretia.son.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Holds the single STATUS entry that setStatus writes and readStatus reads, which lets other
	 * components poll progress across service lifetimes.
	 */
	public static final String PREFS_FILE_NAME = "com.solretia.son.Audio629452.PlaylistManager";

	public static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Static so that it outlives each service instance; a load sets it and a later expand or save
	 * reads it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by an ACTION_CANCEL in onStartCommand and never reset on this instance, so every
	 * job still queued after a cancel reports CANCELLED_LOADING or CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;

	public Audio629452_PlaylistManager() {
		super("Audio629452_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a saved file of any age, unlike an intent without
	 * the extra, which gets the one-day default in onHandleIntent.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio629452_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the file is
	 * young enough; every other path returns null and leaves the reason in status for the caller's
	 * broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus loadStatus = null;

		storage = new Playlist.PlaylistLoader();
		if (storage == null) {
			return playlist;
		}

		try {
			// The clock is read before loading so that time spent reading the file does not count
			// toward the age.
			long minAllowedMillis = System.currentTimeMillis();
			storage.load(this, filename);
			// If the loader is cancelled, loadStatus stays null. The status is left at LOADING and
			// null is returned. If it failed without throwing, loadStatus is ERROR_LOADING.
			if (!storage.isCancelled() && !storage.isFailed()) {
				// Worked example: with the default 86,400,000 ms and a file stamped two hours
				// earlier, age is 7,200,000 and the playlist is FRESH. A timestamp later than the
				// clock gives a negative age, which is STALE unless the max age is 0 or less.
				long age = minAllowedMillis - storage.timestamp;
				// a max age of zero or less means any age is accepted
				if ((maxAgeMillis <= 0) || (age >= 0 && age <= maxAgeMillis)) {
					playlist = storage.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					loadStatus = PlaylistStatus.STALE;
				}
			} else if (storage.isFailed()) {
				loadStatus = PlaylistStatus.ERROR_LOADING;
			}
		} catch (FileNotFoundException e) {
			loadStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			loadStatus = PlaylistStatus.ERROR_LOADING;
		}
		if (loadStatus != null) {
			setStatus(loadStatus);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when the key has never been written. The stored text must be a constant
	 * name, as writeStatus stores it, because valueOf throws for any other string.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;

		prefs = wrapper.getSharedPreferences(PREFS_FILE_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_KEY_STATUS)) {
				String statusString = prefs.getString(PREFS_KEY_STATUS,
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return (ACTION_PREFIX);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the save and falls through to
	 * ERROR_SAVING and an error broadcast, as an IOException from the loader does.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean valid = !(playlist == null || filename == null || ""
				.equals(filename));
		if (valid) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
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
	 * Updates the field first because broadcastError and the not-loaded broadcast read status
	 * right after this call. commit writes synchronously on the worker thread, so polling callers
	 * see the new value at once.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus(PREFS_KEY_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent;

		intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs;
		SharedPreferences.Editor prefsEditor;

		prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent;

		intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so callers must call setStatus with the failure
		// status before calling this.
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
		return (currentPlaylist);
	}

	/**
	 * These helpers read the persisted value rather than the instance field, so they work from any
	 * context even when no service is running.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not marked cancelled, so a save in progress is not cut short
		// when the service is destroyed.
		if (status != PlaylistStatus.SAVING && storage != null) {
			if (storage.isPending() || storage.isRunning()) {
				// mark an unfinished load as cancelled
				storage.state = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		String filename;
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no extra the allowed age is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					24 * 60 * 60 * 1000);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked only after the load returns, and it wins over a loaded
			// playlist, so a playlist read just before a cancel is dropped and never becomes
			// current.
			if (this.cancelled
					|| (storage != null && storage.isCancelled())
					|| (this.expander != null && this.expander
							.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent playlistLoadIntent = new Intent();
					playlistLoadIntent
							.setAction(BROADCAST_PLAYLIST_LOADED);
					playlistLoadIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast goes out, so receivers that call getCurrentPlaylist
					// see the new playlist.
					currentPlaylist = playlist;
					playlistLoadIntent.putExtra(EXTRA_FILENAME,
							filename);
					playlistLoadIntent.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
					broadcastManager
							.sendBroadcast(playlistLoadIntent);
				}
			} else {
				Intent playlistNotLoadIntent = new Intent();
				playlistNotLoadIntent
						.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				playlistNotLoadIntent
						.addCategory(Intent.CATEGORY_DEFAULT);
				// Here status is STALE, NOT_FOUND or ERROR_LOADING.
				playlistNotLoadIntent.putExtra(EXTRA_STATUS,
						status.name());
				playlistNotLoadIntent.putExtra(EXTRA_FILENAME,
						filename);
				broadcastManager.sendBroadcast(
						playlistNotLoadIntent);
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expands the playlist from the last load or expansion; if none exists yet, the job
			// ends with ERROR_EXPANDING and no playlist id.
			Playlist playlist = getCurrentPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;

			// Each of the four ids must name a string array resource. 0 is only the fallback when
			// an extra is missing, and getStringArray throws Resources.NotFoundException for an id
			// that does not exist.
			int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsArrayId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesArrayId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test because "".equals(null) is false, so saving can
			// still be requested; savePlaylist then rejects it and reports ERROR_SAVING.
			boolean saveAfterExpanding = (!("".equals(filename)) && intent
					.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			final Playlist expandedPlaylist;
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				expandedPlaylist = null;
			} else if (playlist == null) {
				expandedPlaylist = null;
			} else {
				Resources resources = getResources();
				if ((resources != null)) {
					expander = new Playlist.PlaylistExpander(
							playlist.id, playlist.title);
					if (expander != null) {
						String[] files = resources
								.getStringArray(filesArrayId);
						String[] titles = resources
								.getStringArray(titlesArrayId);
						String[] descriptions = resources
								.getStringArray(descriptionsArrayId);
						String[] trackTypes = resources
								.getStringArray(trackTypesArrayId);
						expander.description = playlist.description;
						expander.artwork = playlist.artwork;
						expander.author = playlist.author;
						expander.category = playlist.category;
						expander.ownerClassName = playlist.ownerClassName;
						expandedPlaylist = expander.addTracks(files,
								titles, descriptions,
								trackTypes).build();
					} else {
						expandedPlaylist = null;
					}
				} else {
					expandedPlaylist = null;
				}
			}
			// A cancel that arrives while addTracks runs is detected here, and it discards
			// whatever build() returned.
			if (this.expander != null) {
				if (expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}

			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (expandedPlaylist != null) {
					Intent playlistExpandIntent = new Intent();
					playlistExpandIntent
							.setAction(BROADCAST_PLAYLIST_EXPANDED);
					playlistExpandIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the loaded one before the broadcast, which
					// carries only the id, not the filename.
					currentPlaylist = expandedPlaylist;
					playlistExpandIntent.putExtra(
							EXTRA_PLAYLIST_ID,
							expandedPlaylist.id);
					broadcastManager
							.sendBroadcast(playlistExpandIntent);
				}
				// Runs on the same worker call, so status goes from EXPANDED to SAVING and then to
				// SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}

			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

		} else if (ACTION_SAVE.equals(action)) {
			// Saves the static current playlist; with no earlier load it is null and the job ends
			// in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = getCurrentPlaylist();
			filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);

		} else if (ACTION_CANCEL.equals(action)) {
			// The real cancel work already happened in onStartCommand; the queued cancel intent
			// only reaches here after the jobs queued ahead of it have finished.
			return;
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stops the service, which runs onDestroy once the worker finishes its current
				// job; the cancel intent itself is still passed to super and queued.
				stopSelf();
			}
		}
		return (super.onStartCommand(intent, flags, startId));
	}

}
