/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so other components can read progress through the static
 * helpers, and error broadcasts carry the status name. The playlist in use lives in the static
 * sharedPlaylist: a successful load or expand replaces it before broadcasting, and expand and save
 * read from it. Cancel requests are acted on in onStartCommand, on the main thread, by flagging
 * the loader and expander the worker is using.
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

public class Audio629450_PlaylistManager extends IntentService {
	/**
	 * Actions the service accepts, matched by exact string in onHandleIntent and, for CANCEL, also
	 * in onStartCommand.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * BROADCAST_ERROR and PLAYLIST_NOT_LOADED carry the current status name in EXTRA_STATUS, which
	 * is how receivers tell the outcomes apart.
	 */
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_FILENAME = "com.solretia.son.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.solretia.son.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.solretia.son.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.solretia.son.PlaylistManager.extra.STATUS";

	/**
	 * Resource IDs of string arrays read during expand; a missing extra defaults to 0.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.solretia.son.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.solretia.son.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solretia.son.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solretia.son.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when EXTRA_FILENAME is the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solretia.son.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * setStatus persists the status here under PREFS_KEY_STATUS and getStatus reads it back, so it
	 * can be checked without a reference to the running service.
	 */
	private static final String PREFS_NAME = "com.solretia.son.Audio629450.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * onStartCommand writes these on the main thread and onHandleIntent reads them on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last setStatus value; broadcastError and sendBroadcastNotLoaded read it, so the
	 * status must be set before either is called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on each load, save or expand so that a cancel or onDestroy can reach the work in
	 * progress.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;

	private static Playlist sharedPlaylist;

	public Audio629450_PlaylistManager() {
		// The name labels the IntentService worker thread.
		super("Audio629450_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the stale check in loadPlaylist, which runs only when the limit is
	 * above zero.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio629450_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;

	}

	private LocalBroadcastManager broadcaster;

	/**
	 * Returns null on cancel, open failure, stale file, missing file or read error. The time is
	 * taken before open, so age is measured from the start of the request. If open is cancelled,
	 * the status stays as the caller set it (LOADING); if open fails, it is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				long time = System.currentTimeMillis();
				playlistFile.load(this, filename);

				// Read the file only if no error occurred
				if (playlistFile.isCancelled() == false && playlistFile.isFailed() == false) {
					// If it was saved long time ago, don't read it
					long age = time - playlistFile.timestamp;
					// Example: with a limit of 86,400,000 ms and a file stamped 90,000,000 ms
					// before the request, age exceeds the limit and the result is STALE; a stamp
					// later than now gives a negative age, also STALE.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}

					// FRESH is recorded only after toPlaylist returns, and AudioService is told
					// before onHandleIntent sends the loaded broadcast.
					playlist = playlistFile.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (playlistFile.isFailed()) {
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
	 * Returns UNKNOWN until a status has been stored; names are stored with name(), so valueOf
	 * maps them back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(PREFS_KEY_STATUS))
		status = PlaylistStatus.valueOf(settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	public static String getActionPrefix() {
		return "com.solretia.son.Audio629450.PlaylistManager.";
	}

	static void setSharedPlaylist(Playlist playlist) {
			sharedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips saving and reaches the ERROR_SAVING path
	 * below; a successful save returns early after broadcasting.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				broadcastSaved(filename);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Field and preferences are updated together so the instance value and what getStatus returns
	 * stay in step.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		saveStatus(PREFS_KEY_STATUS, s);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the calling thread, so the status is stored
				// before any broadcast that follows.
				editor.commit();
			}
		}

	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the persisted status, so any context can ask without binding to the
	 * service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast helper uses this instance; onCreate runs before any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a pending or running load, and any pending or
		// running expand, is cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default 60000 * 60 * 24 = 86,400,000 ms applies only when the extra is
				// absent; createLoadIntent always sets 0.
				long ttl = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60000 * 60 * 24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, ttl);
				// Checked after loading so that a cancel arriving mid-load overrides whatever
				// status loadPlaylist recorded.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					sendBroadcastLoaded(playlist, filename);
				} else {
					sendBroadcastNotLoaded(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Read once into a local so the whole expand works on one playlist even if
				// setSharedPlaylist runs meanwhile.
				Playlist currentPlaylist = sharedPlaylist;
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					int filesId;
					int titlesId;
					int descriptionsId;
					int trackTypesId;
					String filename;
					boolean saveAfterExpanding;

					filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, and savePlaylist then reports
					// ERROR_SAVING for it.
					saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancelled request still goes through the result checks below
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (playlistExpander != null) {
								// Each of the four IDs must name a string array; the arrays go to
								// addTracks together.
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
								Playlist.PlaylistExpander expander = playlistExpander;
								// Copied onto the expander before addTracks and build so the
								// playlist it builds gets them.
								expander.author = currentPlaylist.author;
								expander.description = currentPlaylist.description;
								expander.artwork = currentPlaylist.artwork;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked before the result so a cancel during expansion wins over a built
					// playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(currentPlaylist);

						// Replaces sharedPlaylist with the expanded playlist before notifying
						// receivers.
						sendBroadcastExpanded(playlist);

						// When saving follows, status moves from EXPANDED to SAVING and then SAVED
						// or ERROR_SAVING, after the EXPANDED broadcast has gone out.
						if (saveAfterExpanding == true) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				} else {
					// No shared playlist to expand, so the error carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever sharedPlaylist holds now; if it is null, savePlaylist records
				// ERROR_SAVING.
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// Handled here because IntentService queues intents and handles them one by one;
			// waiting for onHandleIntent would let the running request finish first.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}

		// super still queues the intent, including CANCEL, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	private void sendBroadcastLoaded(Playlist playlist, String filename) {
			Intent intent = new Intent();

			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Set before sending so a receiver calling getSharedPlaylist sees the loaded playlist.
			sharedPlaylist = playlist;

			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
	}

	private void sendBroadcastNotLoaded(String filename) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Receivers use the status to tell apart STALE, NOT_FOUND and ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());

		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void sendBroadcastExpanded(Playlist playlist) {
			Intent intent = new Intent();

			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			sharedPlaylist = playlist;

			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
	}
}
