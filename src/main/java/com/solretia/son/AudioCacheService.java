/*
 * Keeps an in-memory audio cache map for the currently selected cache file and hands loading,
 * saving, downloading and cross-file updates to the AudioCacheLoader, AudioCacheSaver,
 * FileDownloader and AudioCacheUpdater services through intents. Their local broadcasts come back
 * to four inner receivers, which update entry status and rebroadcast this service's own events. A
 * static registry keyed by file name lets those helpers and this service reach the same map
 * objects. In-flight downloads are tracked by a key set and a counter; when the last one ends, the
 * service saves if lastChangeTime is newer than lastSaveTime and leaves the foreground. onCreate
 * must run before any broadcast, since it sets localBroadcast.
 */
package com.solretia.son;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.solretia.son.AudioCacheMap.DeleteListener;
import com.solretia.son.CacheItem.CacheState;
import com.solretia.son.ServiceHolder.StatusListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves bound clients through the ServiceHolder methods and started clients through
 * onStartCommand; both routes act on the single current cacheMap.
 */
public class AudioCacheService extends Service implements ServiceHolder {

	/**
	 * Assigned in onCreate; every broadcast method below sends through it, so none of them may run
	 * before onCreate.
	 */
	LocalBroadcastManager localBroadcast;

	/**
	 * Shared by every instance of the service and read by other classes through the static
	 * getCacheMap; it is created lazily on the first registration.
	 */
	static private Map<String, AudioCacheMap> cacheMaps;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * An empty value means no file has been selected yet; selectFile then adopts the current
	 * entries instead of saving them under a name.
	 */
	private String currentFileName = "";
	/**
	 * Name of the file whose load is in flight; loadFile ignores a second request for the same
	 * name, and loader replies for other names are ignored here.
	 */
	private String loadingFileName;
	/**
	 * Name of a file to load once the running save ends; each saver reply loads it and clears it,
	 * and loadFile clears it when it starts that same load.
	 */
	private String pendingFileName = "";
	/**
	 * Name of the file whose save is in flight; startSaver starts no second save for it, and saver
	 * replies count only when their file name matches.
	 */
	private String savingFileName;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Stamped by every status change and by accepted loader replies; compared with lastSaveTime,
	 * which is stamped only by a SAVED reply, to decide whether a save is due.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Keys of downloads in flight; null rather than empty when nothing is pending, so every reader
	 * checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * One count per showForeground call, lowered by each terminal download or updater reply; the
	 * foreground notification is dropped when it reaches zero.
	 */
	private int activeDownloads;
	/**
	 * Turns the map's own delete results into a DELETED broadcast or an error broadcast carrying
	 * the path.
	 */
	private DeleteListener cacheDeleteListener = new DeleteListener() {
		@Override
		public void onDeleteResult(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Built during construction, before onCreate; onCreate replaces it only when it is null or the
	 * EMPTY sentinel, and then attaches statusListener.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
	/**
	 * When set, it is told of every status change after the local STATUS_CHANGE broadcast has gone
	 * out.
	 */
	private StatusListener externalListener;
	/**
	 * Stamping lastChangeTime here is what makes hasChanged report unsaved edits for every status
	 * change of the attached map.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String entry, CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(entry, status);
			if (externalListener != null)
				externalListener.onStatusChanged(entry, status);
		}

	};

	/**
	 * Each call counts one more active download; reusing one notification id means repeated calls
	 * update a single notification instead of adding new ones.
	 */
	private void showForeground(Notification notification) {
		activeDownloads++;

		final int id = R.id.audio_download_notification;
		startForeground(id, notification);
	}

	/**
	 * A null map removes the name, because a ConcurrentHashMap cannot store null values; an empty
	 * or null name is ignored.
	 */
	public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
		if (fileName == null || fileName.length() <= 0)
			return;

		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<>();
		}
		if (cacheMaps != null) {
			if (cacheMap != null) {
				cacheMaps.put(fileName, cacheMap);
			} else {
				cacheMaps.remove(fileName);
			}
		}
	}

	/**
	 * Returns null for an empty name or before the first registration has created the registry.
	 */
	public static AudioCacheMap getCacheMap(String fileName) {
		if (fileName == null || fileName.length() <= 0 || cacheMaps == null)
			return null;

		return cacheMaps.get(fileName);
	}

	/**
	 * Stores a notfound_ flag for the name in private preferences so that mergeAndDelete skips
	 * that file later; apply writes the flag in the background.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName == null || fileName.length() <= 0)
			return;

		SharedPreferences prefs = context
				.getSharedPreferences("AudioCacheService",
						Context.MODE_PRIVATE);
		if (prefs == null)
			return;

		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;

		editor.putBoolean("notfound_" + fileName, true);
		editor.apply();
	}

	/**
	 * The set ignores duplicates, so the DOWNLOADING reply adding a key that requestDownload
	 * already added leaves one entry.
	 */
	private void addPendingDownload(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * A pending download has ended: its key leaves the pending set, and the last one to end saves
	 * the cache and leaves the foreground.
	 */
	private void endPendingDownload(String key) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(key);
			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
		activeDownloads--;
		// The clamp stops an unmatched terminal reply from driving the counter negative, which
		// would keep later downloads from ever reaching zero and leaving the foreground.
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * The map is registered under the name first so the saver can fetch it with getCacheMap; an
	 * empty name or a null map starts nothing.
	 */
	private void startSaver(String fileName, AudioCacheMap cacheMap) {
		if (fileName == null || fileName.length() <= 0 || cacheMap == null)
			return;

		// For example, two SAVE_CACHE requests for "a" before the SAVED reply start one save,
		// because savingFileName already holds "a".
		if (!fileName.equals(savingFileName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCacheMap(fileName, cacheMap);
			intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
			savingFileName = fileName;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * An unregistered file gets a fresh map, holding the current entries when skipSave is true,
	 * that is registered and then filled by the loader. The loader's LOADED reply calls back
	 * here with skipSave true and then finds the registered map. With skipSave true and a
	 * different map current, the current entries are merged into the found map before it
	 * replaces cacheMap.
	 */
	private void selectCache(String fileName, boolean skipSave) {
		AudioCacheMap cache = getCacheMap(fileName);
		if (cache == null) {
			AudioCacheMap previous = cacheMap;
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
			// Old entries are carried over only for skipSave; selectFile passes false after
			// saveCurrent has already written them under the old name.
			if (skipSave && previous != null) {
				cacheMap.merge(previous);
			}
			cacheMap.statusListener = statusListener;
			registerCacheMap(fileName, cacheMap);
			loadFile(fileName);
		} else {
			cache.deleteListener = cacheDeleteListener;
			cache.statusListener = statusListener;
			// The identity check keeps a map from being merged into itself when the loader
			// registered the same object that is already current.
			if (skipSave && cacheMap != null && cache != cacheMap) {
				cache.merge(cacheMap);
			}
			cacheMap = cache;
		}
		// Set after loadFile has been called, so the LOADED reply, which is accepted only for
		// currentFileName, finds this name in place.
		currentFileName = fileName;
	}

	/**
	 * Reads the flag written by markNotFound; an empty or null name counts as not flagged.
	 */
	private static boolean isNotFound(Context context, String fileName) {
		boolean result = false;
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				result = prefs.getBoolean("notfound_" + fileName, false);
			}
		}
		return result;
	}

	/**
	 * Strictly newer only: with lastChangeTime 1000 and lastSaveTime 1000 nothing is due, while a
	 * change at 1001 makes a save due.
	 */
	private boolean hasChanged() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * With no file selected both calls return at once, since registerCacheMap and startSaver
	 * ignore an empty name.
	 */
	private void saveCurrent() {
		registerCacheMap(currentFileName, cacheMap);
		saveCache(currentFileName);
	}

	private void saveCache(String fileName) {
		startSaver(fileName, cacheMap);
	}

	private void saveIfChanged() {
		if (hasChanged()) {
			System.currentTimeMillis();
			startSaver(currentFileName, cacheMap);
		}
	}

	/**
	 * The size argument given to every AudioCacheMap created in this class.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * The public names make up the intent interface shared with clients and helper services; the
	 * private ones are referenced only in this class.
	 */
	public static final String EXTRA_FILENAME = "com.solretia.son.extra.FILENAME";
	/**
	 * Set on loader requests from mergeAndDelete; loader replies carrying it take the merge path
	 * instead of the normal load path.
	 */
	private static final String EXTRA_MERGE_AND_DELETE = "com.solretia.son.extra.MERGE_AND_DELETE";
	public static final String EXTRA_KEY = "com.solretia.son.extra.KEY";
	public static final String EXTRA_PATH = "com.solretia.son.extra.PATH";
	public static final String EXTRA_STATUS = "com.solretia.son.extra.STATUS";
	private static final String ACTION_START = "com.solretia.son.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE = "com.solretia.son.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.solretia.son.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.solretia.son.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.solretia.son.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.solretia.son.AudioCache.action.DELETE";
	private static final String BROADCAST_LOADED = "com.solretia.son.AudioCache.broadcast.LOADED";
	private static final String BROADCAST_SAVED = "com.solretia.son.AudioCache.broadcast.SAVED";
	private static final String BROADCAST_DOWNLOADING = "com.solretia.son.AudioCache.broadcast.DOWNLOADING";
	private static final String BROADCAST_DOWNLOADED = "com.solretia.son.AudioCache.broadcast.DOWNLOADED";
	private static final String BROADCAST_DELETED = "com.solretia.son.AudioCache.broadcast.DELETED";
	private static final String BROADCAST_CANCELLED = "com.solretia.son.AudioCache.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.solretia.son.AudioCache.broadcast.ERROR";
	private static final String BROADCAST_ALREADY_IN_CACHE = "com.solretia.son.AudioCache.broadcast.ALREADY_IN_CACHE";
	private static final String BROADCAST_STATUS_CHANGE = "com.solretia.son.AudioCache.broadcast.STATUS_CHANGE";
	private static final String EXTRA_ERROR_MESSAGE = "com.solretia.son.extra.ERROR_MESSAGE";
	private static final String EXTRA_FILE = "com.solretia.son.extra.FILE";

	/**
	 * Besides dropping a repeat request for the file already loading, starting the load clears a
	 * matching pendingFileName so the next saver reply does not load it a second time.
	 */
	final void loadFile(String fileName) {
		if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName))
			return;

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		loadingFileName = fileName;
		startService(intent);
		if (fileName.equals(pendingFileName)) {
			pendingFileName = "";
		}
	}

	/**
	 * The status is sent as its enum constant name, so receivers can turn it back with
	 * CacheState.valueOf.
	 */
	private void broadcastStatusChange(String key, CacheState status) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, key);
		localBroadcast.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcast.sendBroadcast(intent);
	}

	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcast.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcast.sendBroadcast(intent);
	}

	/**
	 * A generic error with an empty file extra and no message, used when a reply gives no message
	 * or file key.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		localBroadcast.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String key, String message) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, key);
		localBroadcast.sendBroadcast(intent);
	}

	/**
	 * The download-related broadcasts all carry the key under FROM_URI and the local file under
	 * TO_PATH.
	 */
	private void broadcastDownloading(String key, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solretia.son.extra.FROM_URI", key);
		intent.putExtra("com.solretia.son.extra.TO_PATH", path);
		localBroadcast.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solretia.son.extra.FROM_URI", key);
		intent.putExtra("com.solretia.son.extra.TO_PATH", path);
		localBroadcast.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String key, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solretia.son.extra.FROM_URI", key);
		intent.putExtra("com.solretia.son.extra.TO_PATH", path);
		localBroadcast.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solretia.son.extra.FROM_URI", key);
		intent.putExtra("com.solretia.son.extra.TO_PATH", path);
		localBroadcast.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcast = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Channels exist from Android O on; the "audio_cache" id must match the one given to the
		// builder in getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "audio_cache";
			String channelName = getString(R.string.audio_manager_notification_channel);
			int channelImportance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(channelId, channelName, channelImportance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
		}
		cacheMap.statusListener = statusListener;

		// An intent matches a filter only if every category it carries is in the filter, so each
		// filter lists DEFAULT, the category this class's own broadcasts add.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solretia.son.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.solretia.son.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.solretia.son.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.solretia.son.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.solretia.son.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcast.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solretia.son.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.solretia.son.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.solretia.son.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcast.registerReceiver(saverReceiver, filter);
				// Clearing the saving name on registration means no stale value can block the
				// first save.
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solretia.son.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.solretia.son.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.solretia.son.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.solretia.son.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcast.registerReceiver(loaderReceiver, filter);
				// Likewise, the first loadFile call is not mistaken for a repeat.
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solretia.son.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.solretia.son.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.solretia.son.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcast.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Dispatches on the action; returning START_NOT_STICKY means the system does not recreate the
	 * service after killing it unless new start intents are waiting.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals(ACTION_START)) {
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A request without a file name falls back to the selected file, if any.
			if ((fileName == null || fileName.length() == 0) &&
					currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			// With ONLY_IF_CHANGED set, the save runs only when a status change is newer than the
			// last SAVED reply.
			boolean onlyChanged = intent.getBooleanExtra("com.solretia.son.extra.ONLY_IF_CHANGED", false);
			if (!onlyChanged || hasChanged()) {
				saveCache(fileName);
			}
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			if ((fileName == null || fileName.length() == 0) &&
					currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			loadFile(fileName);
		} else if (action.equals(ACTION_SET_ITEM)) {
		} else if (action.equals(ACTION_DOWNLOAD)) {
			// The download extras are passed straight to requestDownload, so the outcomes are
			// those of a bound client's request.
			String url = intent.getStringExtra("com.solretia.son.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.solretia.son.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.solretia.son.extra.AUTOPLAY", false);
			PendingIntent pendingIntentAutoplay = intent.getParcelableExtra("com.solretia.son.extra.AUTOPLAY_INTENT");
			requestDownload(url, overwrite, autoplay, pendingIntentAutoplay);
		} else if (action.equals(ACTION_DELETE)) {
			String url = intent.getStringExtra("com.solretia.son.extra.FROM_URI");
			deleteCached(url);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy() {

		if (downloaderReceiver != null) {
			localBroadcast.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcast.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			localBroadcast.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null) {
			localBroadcast.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Runs after the receivers are gone, so the SAVED reply to this save is never received by
		// this instance.
		saveIfChanged();

		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Each bind gets a new ServiceBinder wrapping this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {

		// Returning true asks the system to call onRebind when clients bind again after all of
		// them have unbound.
		return true;
	}

	@Override
	public final void selectFile(String fileName) {
		if (fileName.length() > 0) {
			if (cacheMap != null) {
				if (fileName.equals(currentFileName))
					return;

				if (currentFileName == null || currentFileName.length() <= 0) {
					selectCache(fileName, true);
					return;
				}
				saveCurrent();
			}
			// Also reached when cacheMap is null after onDestroy, which gives a fresh map for the
			// new file.
			selectCache(fileName, false);
		}
	}

	@Override
	public final void setItemValueStatus(String key, int value, CacheState status) {
		if (cacheMap != null) {
			cacheMap.setValueAndStatus(key, value, status);
		}
	}

	@Override
	public final void setItemValue(String key, int value) {
		if (cacheMap != null) {
			cacheMap.setValue(key, value);
		}
	}

	@Override
	public final void setItemStatus(String key, CacheState status) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
	}

	@Override
	public final void setItemFlag(String key, boolean flag) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(key, flag);
		}
	}

	@Override
	public final boolean download(String key) {
		return requestDownload(key, false, false, null);
	}

	@Override
	public final boolean requestDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(key))
			return true;

		// The notification is built before any check but is shown only when a download is really
		// started.
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();

		if (cacheMap != null && key != null && key.length() > 0) {
			// An entry flagged as downloaded whose file has gone falls through and is downloaded
			// again.
			if (!overwrite && cacheMap.isDownloaded(key)) {
				String path = cacheMap.getPath(key);
				File file = new File(path);
				if (file.exists()) {
					cacheMap.setStatus(key, CacheState.READY);
					broadcastAlreadyInCache(key, path);
					return true;
				}
			}
			if (ConnectivityUtils.isAvailable()) {
				cacheMap.setStatus(key, CacheState.QUEUED);
				String cacheDir = cacheMap.getDirectory();
				// The result of mkdirs is not checked; it also returns false when the directory
				// already exists.
				new File(cacheDir).mkdirs();
				// A fresh path is stored before the intent is filled, so TO_PATH reads back the
				// new value.
				String path = cacheMap.generatePath(key);
				cacheMap.setPath(key, path);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.solretia.son.extra.FROM_URI", key);
				intent.putExtra("com.solretia.son.extra.TO_PATH", cacheMap.getPath(key));
				intent.putExtra("com.solretia.son.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.solretia.son.extra.AUTOPLAY", autoplay);
				// The replies carry this name back, which lets the receiver tell downloads for the
				// current file from downloads that started under another selected file.
				intent.putExtra("com.solretia.son.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.solretia.son.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.solretia.son.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.solretia.son.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.solretia.son.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				// Raised only when a download is actually started, so each raise has a matching
				// terminal broadcast.
				showForeground(notification);
				startService(intent);

				// Adding the key after starting the download makes isPending short-circuit any
				// repeat request until a terminal reply removes it.
				addPendingDownload(key);

				return true;
			}
		}
		return false;
	}

	@Override
	public final void cancelDownload(String key) {
		if (cacheMap != null && key != null && key.length() > 0) {
			CacheState status = cacheMap.getStatus(key);
			if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.solretia.son.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.solretia.son.extra.FROM_URI", key);
				intent.putExtra("com.solretia.son.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.solretia.son.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	@Override
	public final boolean deleteCached(final String key) {
		if (cacheMap != null && key != null && key.length() > 0) {
			if (ConnectivityUtils.isAvailable()) {
				if (cacheMap.isDownloaded(key)) {
					final String path = cacheMap.getPath(key);
					if (path != null && path.length() > 0) {
						File file = new File(path);
						if (file.exists()) {
							// The delete runs in a FileDeleteTask, and only its callback clears
							// the flag, resets the status and broadcasts DELETED.
							final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
								@Override
								public void onResult(boolean result) {
									if (result) {
										cacheMap.setDownloaded(key, false);
										cacheMap.setStatus(key, CacheState.READY);
										broadcastDeleted(key, path);
									} else {
										broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
									}
								}
							});
							deleteTask.execute(new String[] {path});
						} else {
							// A file that is already missing is reconciled at once, with no
							// DELETED broadcast.
							cacheMap.setDownloaded(key, false);
							cacheMap.setStatus(key, CacheState.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public final String getCacheDirectory() {
		if (cacheMap != null)
			return cacheMap.getDirectory();

		return "";
	}

	@Override
	public final CacheItem getCacheItem(String key) {
		if (cacheMap != null)
			return cacheMap.getItem(key);

		return CacheItem.empty();
	}

	@Override
	public final boolean containsItem(String key) {
		if (cacheMap != null)
			return cacheMap.contains(key);

		return false;
	}

	@Override
	public final boolean isDownloaded(String key) {
		if (cacheMap != null)
			return cacheMap.isDownloaded(key);

		return false;
	}

	@Override
	public final String getItemPath(String key) {
		if (cacheMap != null) {
			return cacheMap.getPath(key);
		}

		return "";
	}

	@Override
	public final String getItemFile(String key) {
		if (cacheMap != null) {
			return cacheMap.getFileName(key);
		}

		return "";
	}

	/**
	 * True only for keys recorded by requestDownload or by a DOWNLOADING reply that have not yet
	 * ended.
	 */
	final boolean isPending(String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	public final void mergeAndDelete(String fileName) {
		// Files flagged as not found and the current file are skipped, so a file is never merged
		// into itself.
		if (fileName.length() <= 0 || isNotFound(this, fileName) || fileName.equals(currentFileName))
			return;

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
		startService(intent);
	}

	/**
	 * A reply counts as current when the cache file name it carries equals currentFileName; a key
	 * that is present in the current map is also handled when it belongs to another file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fileName = intent.getStringExtra("com.solretia.son.extra.AUDIO_CACHE_FILENAME");
			boolean isCurr = false;
			if (fileName != null && fileName.equals(currentFileName)) {
				isCurr = true;
			}
			if ("com.solretia.son.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.solretia.son.extra.FROM_URI");
				if (key == null || key.length() <= 0)
					return;

				// Recording the key here lets a later terminal reply be matched to this download.
				if (isCurr || cacheMap.contains(key)) {
					String path = intent.getStringExtra("com.solretia.son.extra.TO_PATH");
					cacheMap.setStatus(key, CacheState.DOWNLOADING);
					addPendingDownload(key);
					broadcastDownloading(key, path);
				}
			}
			if ("com.solretia.son.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.solretia.son.extra.FROM_URI");
				if (key == null || key.length() <= 0)
					return;

				if (isCurr || cacheMap.contains(key)) {
					String path = intent.getStringExtra("com.solretia.son.extra.TO_PATH");
					cacheMap.setDownloaded(key, true);
					cacheMap.setStatus(key, CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.solretia.son.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent pendingIntentAutoplay = intent.getParcelableExtra("com.solretia.son.extra.AUTOPLAY_INTENT");
						if (pendingIntentAutoplay != null) {
							try {
								pendingIntentAutoplay.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// Computed before the key is removed, so the counter is lowered only for a
					// download that was counted when it started.
					boolean pending = isCurr || isPending(key);
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					broadcastDownloaded(key, path);
					if (pending) {
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				// For a reply about another cache file, AudioCacheUpdater is started with all of
				// the original extras plus the file, key and path; its SAVED reply then reaches
				// AudioCacheUpdaterReceiver, which sends autoplay and DOWNLOADED.
				if (!isCurr) {
					String path = intent.getStringExtra("com.solretia.son.extra.TO_PATH");
					if (fileName != null && fileName.length() > 0 &&
							key != null && key.length() > 0 &&
							path != null && path.length() > 0) {
						Intent setDownloadedIntent = new Intent("com.solretia.son.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) {
							setDownloadedIntent.putExtras(intent.getExtras());
						}
						setDownloadedIntent.putExtra("com.solretia.son.extra.AUDIO_CACHE_FILENAME", fileName);
						setDownloadedIntent.putExtra(AudioCacheService.EXTRA_KEY, key);
						setDownloadedIntent.putExtra(AudioCacheService.EXTRA_PATH, path);
						ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
					}
				}
			}
			if ("com.solretia.son.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.solretia.son.extra.FROM_URI");
				if (key == null || key.length() <= 0)
					return;

				if (isCurr || cacheMap.contains(key)) {
					long progress = intent.getLongExtra("com.solretia.son.extra.PROGRESS_BYTES", 0);
					long contentLength = intent.getLongExtra("com.solretia.son.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.solretia.son.extra.TO_PATH");
					// The display name is the text after the last '/' or, if there is none, after
					// the last backslash, so "/cache/x.mp3" gives "x.mp3".
					String displayName = "";
					if (path != null) {
						int p = path.lastIndexOf('/');
						if (p < 0) {
							p = path.lastIndexOf('\\');
						}
						if (p >= 0) {
							displayName = path.substring(p + 1);
						} else {
							displayName = path;
						}
					}

					// With TOTAL_BYTES absent or 0 the call becomes setProgress(0, 0, false),
					// which shows no progress bar.
					Notification notification = getNotificationBuilder()
							.setContentText(displayName)
							.setProgress((int)contentLength, (int)progress, false)
							.build();
					// Notifying with the foreground id updates the foreground notification in
					// place instead of adding a new one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if ("com.solretia.son.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.solretia.son.extra.FROM_URI");
				if (key == null || key.length() <= 0)
					return;

				if (isCurr || cacheMap.contains(key)) {
					cacheMap.setStatus(key, CacheState.CANCELLED);
				}
				if (isCurr || isPending(key)) {
					// Ending the pending entry lowers the counter, and the last one ends the
					// foreground state.
					endPendingDownload(key);
				}
			}
			if ("com.solretia.son.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.solretia.son.extra.FROM_URI");
				if (key == null || key.length() <= 0)
					return;

				if (isCurr || cacheMap.contains(key)) {
					cacheMap.setStatus(key, CacheState.ERROR);
					String error = intent.getStringExtra("com.solretia.son.extra.ERROR_MESSAGE");
					// A reply with a message is passed on with its key; otherwise the generic
					// error goes out.
					if (error != null && error.length() > 0) {
						broadcastErrorMessage(key, error);
					} else {
						broadcastError();
					}
				}
				if (isCurr || isPending(key)) {
					endPendingDownload(key);
				}
			}
		}
	}

	/**
	 * Replies count only for the file being saved; each outcome clears savingFileName and starts
	 * any pending load, but only SAVED stamps lastSaveTime, so a cancelled or failed save leaves
	 * hasChanged true.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solretia.son.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFileName)) {
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(fileName);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			if ("com.solretia.son.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			if ("com.solretia.son.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * LOADED is handled in two ways: merge replies fold the current entries into the loaded map,
	 * and normal replies are accepted only for the selected file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solretia.son.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
					if (mergeAndDelete) {
						boolean fileDeleted = false;
						if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
							// The loader registered the loaded map under its own name; finding
							// none means the merge cannot run and nothing is deleted.
							AudioCacheMap fromCacheMap = getCacheMap(fileName);
							if (fromCacheMap != null) {
								AudioCacheMap toCacheMap = fromCacheMap;
								if (toCacheMap != null) {
									toCacheMap.deleteListener = cacheDeleteListener;
									toCacheMap.statusListener = statusListener;
									if (toCacheMap != cacheMap && cacheMap != null) {
										toCacheMap.merge(cacheMap);
									}
									// Example: with "b" selected, merging "a" puts the entries of
									// "b" into the map loaded from "a", makes that the current map
									// and registers it under "b".
									cacheMap = toCacheMap;
									registerCacheMap(currentFileName, cacheMap);
								}

								// The source file is resolved in the app's private files
								// directory, where the cache files are kept under their names.
								File file = AudioCacheService.this.getFileStreamPath(fileName);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
										@Override
										public void onResult(boolean result) {
											// ignore result
										}
									});
									deleteTask.execute(new String[] {path});
								}

								// Flagging and unregistering the source makes later mergeAndDelete
								// calls for it return at once.
								markNotFound(AudioCacheService.this, fileName);

								if (fileName.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(fileName);
								}

								fileDeleted = true;
							}
						}
						if (fileDeleted) {
							// The merged map has not yet been written under the current name, so
							// it is marked as changed.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else {
						if (fileName.equals(currentFileName)) {
							// The loader registered the loaded map, so selectCache finds it and
							// merges in any entries made while the load was running.
							selectCache(fileName, true);
							if (fileName.equals(pendingFileName)) {
								pendingFileName = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFileName = "";
						}
					}
				}
			}
			if ("com.solretia.son.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}
			if ("com.solretia.son.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				if (mergeAndDelete) {
					// A missing source in a merge is only flagged, so mergeAndDelete does not ask
					// for it again.
					markNotFound(AudioCacheService.this, fileName);
				} else if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
			if ("com.solretia.son.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// Merge failures are not reported, since no load of the selected file is waiting
				// on them.
				if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * A pending key ends here just as it would after a DOWNLOADED reply; a key that is not pending
	 * still gets its DOWNLOADED broadcast.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solretia.son.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key == null || key.length() <= 0)
					return;

				String path = intent.getStringExtra(EXTRA_PATH);
				boolean autoplay = intent.getBooleanExtra("com.solretia.son.extra.AUTOPLAY", false);
				if (autoplay) {
					PendingIntent pendingIntentAutoplay = intent.getParcelableExtra("com.solretia.son.extra.AUTOPLAY_INTENT");
					if (pendingIntentAutoplay != null) {
						try {
							pendingIntentAutoplay.send();
						} catch (PendingIntent.CanceledException e) {
						}
					}
				}
				// A pending key lowers the counter; the last one saves if anything changed and
				// drops the foreground notification.
				if (isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					broadcastDownloaded(key, path);
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				} else {
					broadcastDownloaded(key, path);
				}
			}
			if ("com.solretia.son.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key == null || key.length() <= 0)
					return;

				if (isPending(key)) {
					endPendingDownload(key);
				}
			}
			if ("com.solretia.son.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key == null || key.length() <= 0)
					return;

				if (isPending(key)) {
					endPendingDownload(key);
				}
			}
		}
	}

	/**
	 * Builds one builder lazily and reuses it, so text and progress set by one caller stay for the
	 * next build; requestDownload therefore resets the content text to empty.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}
}
