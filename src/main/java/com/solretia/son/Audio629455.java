/*
 * An activity that shows one audio playlist in a RecyclerView with play, pause, previous, next,
 * shuffle and repeat controls, and drives playback through a bound AudioService and a bound
 * AudioCacheService. onCreate builds the views and obtains the playlist: it asks the
 * Audio629455_PlaylistManager service to load or expand it, or builds it from resource arrays.
 * onStart binds both services and registers three local broadcast receivers. Those receivers, and
 * the service connections, hand the playlist to the service and refresh the controls; onStop
 * saves, unbinds and unregisters. The playlist, audioService and the pending sound and autoplay
 * fields are shared by the receivers, the dialogs and the permission callbacks.
 */
package com.solretia.son;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio629455 extends AndromoActivity
		implements View.OnClickListener, 
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener 
		{
		 
	private static boolean enabled = true;
    /**
     * Static, so one helper serves every instance of this activity; isParentReachable asks it
     * about the "material" theme.
     */
    private static AndromoActivity.ParentReachability themeHelper = new AndromoActivity.ParentReachability();
	/**
	 * Obtained in onCreate before any receiver is registered; onStart registers the three
	 * receivers below with it and onStop unregisters them.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * A null receiver means it is not registered. onStart registers a receiver only while it is
	 * null and onStop nulls it again, so each start and stop pair registers it at most once.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Set by audioConnection when the bind completes and cleared in onDestroy. It stays null until
	 * the connection arrives, which is why nearly every use checks it first.
	 */
	private AudioService audioService;
	/**
	 * Set only by audioConnection. onStop also clears it together with bindRequested.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before the connection arrives. It keeps onStart from
	 * binding twice and lets onStop unbind a bind that has not connected yet.
	 */
	private boolean bindRequested = false;
	/**
	 * Set by cacheConnection. Context menu actions fall back to start intents aimed at
	 * AudioCacheService while it is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private ServiceHolder pendingRequest;
	/**
	 * Set in onCreateOptionsMenu only when refreshNeeded is true; start and stop of the refresh
	 * animation expand and collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when the playlist comes from an expandable source. It decides whether the refresh menu
	 * item survives, and it is kept across recreation as "NeedRefreshAction".
	 */
	private boolean refreshNeeded;
	/**
	 * Decides whether onStop saves the playlist file and whether onRestart reloads it; kept across
	 * recreation as "PlaylistIsExpandable".
	 */
	private boolean playlistExpandable;
	/**
	 * Created in cacheConnection and cancelled in onStop, so at most one sync runs per bind.
	 */
	private Audio629455.CacheSyncTask cacheSyncTask;
	/**
	 * Records a refresh animation asked for before the menu item existed; onCreateOptionsMenu
	 * starts it once the item is found.
	 */
	private boolean progressPending;
	/**
	 * The last text passed to setTitleText, kept even when the title view is missing. Several
	 * callers compare it with the no_track string to decide whether a new title may replace it.
	 */
	private String statusText;
	/**
	 * -1 means not chosen yet; onCreate replaces it with AppColors.getDefault, and the share text
	 * uses the name of this color as a fallback.
	 */
	int accentColor = -1;
	private int toolbarColor;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Holds the context menu code (1 ringtone, 2 notification, 3 alarm) while a permission dialog
	 * or the write settings screen is open. -1 means no request is pending; every end of the flow
	 * resets it.
	 */
	private int pendingSoundType = -1;
	/**
	 * The playlist position that goes with pendingSoundType; it is kept and cleared alongside it.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Asks for a one-time start at track 0 once both the playlist and the service are ready;
	 * cleared once it has been acted on.
	 */
	private boolean pendingAutoPlay;
	/**
	 * A track index from the launch intent extra "AutoPlayTrack", or -1. It takes precedence over
	 * pendingAutoPlay and is reset to -1 after the first attempt.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingConfig;
	private PlayerType playerType = PlayerType.STREAM;
	private View trackInfoView;
	private Toast toast = null;
	/**
	 * Main tint for the controls. applyToolbarColors replaces it from the toolbar theme or the
	 * swatch color.
	 */
	private int defaultTintColor = -536870913;
	/**
	 * Second tint, derived in applyToolbarColors through ThemeUtils.getInactiveColor. The shuffle
	 * and repeat icons use it in their off states.
	 */
	private int activeTintColor = -536870913;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * These five flags gate the context menu entries and the share action; each is set only here.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so it posts to the thread that constructed it. showTrackInfo uses
	 * it to run dialog work from whichever thread calls it.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * True while the track info dialog (id 2) should be on screen. The dialog's OK and cancel
	 * listeners clear it, and onCreate restores it so the dialog can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog's description. onSaveInstanceState reads it from the live
	 * view, and onPrepareDialog scrolls back to it.
	 */
	int trackInfoScrollY;
	/**
	 * These fields hold the text of the info dialog and are saved and restored one by one.
	 * onPrepareDialog hides each section whose string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. A non-null value means a lookup is in progress; it is
	 * saved as "GettingTrackInfo", and onCreate then passes 0 as the playlist max age.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata lookup. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with an item's uri by hasNewInfoHtml; while they match, a live stream's info is not
	 * fetched again. It is volatile, so a write from another thread is seen by the main thread.
	 */
	volatile String lastInfoHtml;

	/**
	 * Reconciles each playlist item's cache record with the files on disk and with what the audio
	 * service is playing, on a background thread. It returns whether any record changed, and
	 * onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask 
	{
		/**
		 * Must be set before execute(); doInBackground dereferences it without a check, as
		 * cacheConnection does.
		 */
		Audio629455 activity;

		@Override
		protected final void onCancelled() 
		{

		}

		@Override
		protected final Object doInBackground(Object[] args) 
		{
			boolean changed = false;

			// Without both a playlist and a cache service there is nothing to reconcile, so the
			// result stays false.
			if (activity.playlist != null && activity.audioCacheService != null) 
			{
				// Both availability checks are read once, before the loop, and apply to every item
				// of this pass.
				boolean storageAvailable = ConnectivityUtils.isAvailable();
				boolean downloadAllowed = ConnectivityUtils.isDownloadAllowed();

				if (activity.audioService != null) 
				{
					boolean isSong;
					AudioItem currentItem;
					// Decides whether the service's current item can match anything in this list.
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					if (isCurrentPlaylist) 
					{
						currentItem = activity.audioService.getCurrentItem();
					} 
					else 
					{
						// When the service plays another list, the empty item makes isSameTrack
						// find no current track here, so the playback state branch below never
						// fires.
						currentItem = AudioItem.empty();
					}

					// isCancelled is checked on every item so that the cancel(true) in onStop ends
					// the pass promptly.
					for (int count = activity.playlist.size(), index = 0; index < count; ++index) 
					{
						if (isCancelled()) 
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(index);

						if (item == null) 
						{
							continue;
						}

						String key = item.uri;
						// Computed before the cache lookup, so the state mirroring at the end of
						// the loop also runs for the current track when it has no cache record.
						isSong = item.isSameTrack(currentItem);

						if (activity.audioCacheService.containsItem(key)) 
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

							if (cacheItem.pinned) 
							{
								// The existence test also requires available cache storage.
								// Without it every flagged item has its flag cleared, whether
								// or not its file is on disk.
								boolean exists = storageAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();

								if (!exists) 
								{
									activity.audioCacheService.setItemFlag(key, false);
									changed = true;
								}
							} 
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) 
							{
								boolean exists = storageAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();

								if (exists) 
								{
									activity.audioCacheService.setItemFlag(key, true);
								} 
								else 
								{
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
								}

								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;

							// Queued items are restarted only while downloads are allowed, and
							// only when they are cacheable and not live streams.
							if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.audioCacheService.download(item.uri);
								}
							} 
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isSong)) {
								activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The current track's record follows the service: STREAMING or PLAYING
						// while it plays, PAUSED while it is paused, and no change when it is
						// stopped.
						if (isCurrentPlaylist && isSong) {
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming()) 
								{
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
									changed = true;
								} 
								else 
								{
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
									changed = true;
								}
							} 
							else if (activity.audioService.isPaused()) 
							{
								activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} 
				else 
				{
					// With no audio service only the file checks run. A pinned item whose file
					// exists, or an item in any other state, reaches continue and leaves changed
					// alone; every other path through a cached item sets it.
					for (int count = activity.playlist.size(), index = 0; index < count; ++index) 
					{
						if (isCancelled()) 
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(index);

						if (item == null) 
						{
							continue;
						}

						String key = item.uri;

						if (activity.audioCacheService.containsItem(key)) 
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

							if (cacheItem.pinned) 
							{
								boolean exists = storageAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();

								if (!exists) 
								{
									activity.audioCacheService.setItemFlag(key, false);
								} 
								else 
								{
									continue;
								}
							} 
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) 
							{
								boolean exists = storageAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();

								if (exists) 
								{
									activity.audioCacheService.setItemFlag(key, true);
								} 
								else 
								{
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
								}
							} 
							else 
							{
								continue;
							}

							changed = true;
						}
					}
				}
			} 
			else if (activity.playlist != null) 
			{
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) 
		{
			// doInBackground always returns a boxed boolean, so this cast holds; the list is
			// redrawn only when something changed and the task was not cancelled.
			Boolean changed = (Boolean) result;

			if (!isCancelled() && changed && activity.recyclerView != null) 
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) 
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Turns the audio service's local broadcasts into updates of the title, seek bar, time labels
	 * and play and pause buttons.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver 
	{
		public AudioServiceReceiver()
		{

		}

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();

			// Every broadcast is ignored unless the service holds this activity's playlist, so
			// another list's playback never changes these controls.
			if (!Audio629455.this.isCurrentPlaylistPlaying()) 
			{
				return;
			}

			if ("com.solretia.son.broadcast.STATE_CHANGED".equals(action)) 
			{
				String state = intent.getStringExtra("com.solretia.son.extra.STATE");
				intent.getIntExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
				// The state extra must hold the exact name of a PlaybackState constant;
				// Enum.valueOf throws on any other name, and on null.
				AudioService.PlaybackState mode = AudioService.PlaybackState.valueOf(state);

				switch (mode) 
				{
					// A new track is starting: the title comes from the service, the pause button
					// shows, and the seek bar and time restart from zero.
					case Preparing: 
					{
						if (Audio629455.this.audioService != null) 
						{
							Audio629455.this.setTitleText(Audio629455.this.audioService.getNowPlayingText());
						}

						Audio629455.this.updatePlayPauseButtons(true);
						Audio629455.this.stopBlinking();

						if (Audio629455.this.seekBar != null) 
						{
							Audio629455.this.seekBar.setProgress(0);
						}

						Audio629455.this.setCurrentTimeText("0:00");
						break;
					}
					case Stopped: 
					{
						// onStop drops the cached seek bar, so it is looked up again here before
						// it is reset.
						if (Audio629455.this.seekBar == null) 
						{
							Audio629455.this.seekBar = (SeekBar) Audio629455.this.findViewById(R.id.seekbar);
						}

						if (Audio629455.this.seekBar != null) 
						{
							Audio629455.this.seekBar.setProgress(0);
						}

						Audio629455.this.setCurrentTimeText("0:00");
						Audio629455.this.updatePlayPauseButtons(false);
						Audio629455.this.stopBlinking();

						// A real track title is blanked when playback stops; the no_track text, or
						// no text at all, is left as it is.
						if (Audio629455.this.statusText != null && !statusText.equals(Audio629455.this.getString(R.string.no_track))) 
						{
							Audio629455.this.setTitleText("");
						}
						break;
					}
					case Playing: 
					{
						Audio629455.this.updatePlaybackUi();
						Audio629455.this.updatePlayPauseButtons(true);
						Audio629455.this.stopBlinking();
						break;
					}
					case Paused: 
					{
						// Paused shows the play button and starts the blinker, which toggles the
						// current time label until stopBlinking is called.
						Audio629455.this.updatePlayPauseButtons(false);

						if (Audio629455.this.blinker != null) 
						{
							Audio629455.this.blinker.start();
						}
						break;
					}
					default:
						break;
				}

				// Every state change redraws the rows, so each row's playing or paused indicator
				// follows the service. recyclerView is set in onCreate and is not checked here.
				RecyclerView.Adapter adapter = Audio629455.this.recyclerView.getAdapter();

				if (adapter != null) 
				{
					adapter.notifyDataSetChanged();
				}
			} 
			else if ("com.solretia.son.broadcast.POSITION_CHANGED".equals(action)) 
			{
				if (Audio629455.this.seekBar != null) 
				{
					// The position uses the same units as the seek bar's maximum, which
					// updatePlaybackUi takes from getDuration.
					int pos = intent.getIntExtra("com.solretia.son.extra.SEEK_POSITION", 0);
					Audio629455.this.seekBar.setProgress(pos);
					Audio629455.this.setCurrentTimeText(TimeFormat.format(pos));
				}
			} 
			else if ("com.solretia.son.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) 
			{
				String nowPlayingText = intent.getStringExtra("com.solretia.son.extra.NOW_PLAYING_TEXT");

				// An empty text shows the no_track string. A non-empty text is blanked when the
				// service is stopped and the title already shows a real track, matching the
				// Stopped case above.
				if (nowPlayingText == null || nowPlayingText.length() == 0) 
				{
					nowPlayingText = Audio629455.this.getString(R.string.no_track);
				}
				else 
				{
					if (Audio629455.this.audioService != null && Audio629455.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) 
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) 
						{
							nowPlayingText = "";
						}
					}
				}

				Audio629455.this.setTitleText(nowPlayingText);
			} 
			else if ("com.solretia.son.broadcast.TRACK_CHANGED".equals(action)) 
			{
				// Nothing to do when the track changes.
			} 
			else if ("com.solretia.son.broadcast.ERROR".equals(action)) 
			{
				// A null message leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.solretia.son.extra.ERROR_MESSAGE");

				if (errorMessage != null) 
				{
					Audio629455.this.setTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives the ringtone service's result broadcasts; neither branch changes anything.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver 
	{
		public SetRingtoneReceiver()
		{

		}

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();

			if ("com.solretia.son.SetRingtoneService.RINGTONE_SET".equals(action)) 
			{
				
			} 
			else if ("com.solretia.son.SetRingtoneService.ERROR".equals(action)) 
			{
				
			}
		}
	}

	/**
	 * Handles the playlist manager service's results. The manager keeps the list in its static
	 * current-playlist slot, and this receiver adopts it from there.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver 
	{
		public PlaylistManagerReceiver()
		{

		}

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			boolean isCurrentPlaylist;

			if ("com.solretia.son.Audio629455.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) 
			{
				// Worked out before this.playlist is replaced, so it compares the service's list
				// with the list this activity held before. A service that holds no list counts as
				// current.
				isCurrentPlaylist = Audio629455.this.audioService != null && 
				(Audio629455.this.audioService.getPlaylist() == null || 
				Audio629455.this.audioService.getPlaylist().isSamePlaylist(Audio629455.this.playlist));
				// The repeat and shuffle modes are read before the new list arrives and copied
				// onto it, so saved preferences, or the old list's modes, carry over to the loaded
				// list.
				repeatMode = Audio629455.this.getEffectiveRepeatMode();
				shuffleMode = Audio629455.this.getEffectiveShuffleMode();
				Playlist receivedList = Audio629455_PlaylistManager.getCurrentPlaylist();

				if (receivedList != null) 
				{
					Audio629455.this.playlist = receivedList;
					Audio629455.this.playlist.repeatMode = repeatMode;
					Audio629455.this.playlist.shuffleMode = shuffleMode;
					Audio629455.this.syncServicePlaylist(Audio629455.this.playlist);
					Audio629455.this.refreshPlaylistView();
					Audio629455.this.updateShuffleIcon(Audio629455.this.getEffectiveShuffleMode());
					Audio629455.this.updateRepeatIcon(Audio629455.this.getEffectiveRepeatMode());
					// After a load the list is also written back through a SAVE request, since
					// savePlaylistFile reuses the manager's current slot.
					Audio629455.this.savePlaylistFile();

					if (isCurrentPlaylist) 
					{
						Audio629455.this.audioService.setPlaylist(Audio629455.this.playlist);
						// Throughout this class startIndex is reset to 0 every time a playlist is
						// handed to the service.
						Audio629455.this.audioService.startIndex = 0;
					}

					Audio629455.this.updatePlaybackUi();

					// Restarts the blinker when the service turns out to be paused on this list.
					if (Audio629455.this.audioService != null && Audio629455.this.isCurrentPlaylistPlaying()) 
					{
						AudioService.PlaybackState state = Audio629455.this.audioService.getPlaybackState();

						if (state == AudioService.PlaybackState.Paused && Audio629455.this.blinker != null) 
						{
							Audio629455.this.blinker.start();
						}
					}
				}
			} 
			else if ("com.solretia.son.Audio629455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) 
			{
				// No saved playlist could be loaded, so the list is rebuilt from the resource
				// arrays instead.
				Audio629455.this.expandPlaylist();
			} 
			else if ("com.solretia.son.Audio629455.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) 
			{
				isCurrentPlaylist = Audio629455.this.audioService != null && (Audio629455.this.audioService.getPlaylist() == null || Audio629455.this.audioService.getPlaylist().isSamePlaylist(Audio629455.this.playlist));
				repeatMode = Audio629455.this.getEffectiveRepeatMode();
				shuffleMode = Audio629455.this.getEffectiveShuffleMode();
				Playlist newList = Audio629455_PlaylistManager.getCurrentPlaylist();

				if (newList != null) 
				{
					Audio629455.this.playlist = newList;
					Audio629455.this.playlist.repeatMode = repeatMode;
					Audio629455.this.playlist.shuffleMode = shuffleMode;
					Audio629455.this.syncServicePlaylist(Audio629455.this.playlist);
					Audio629455.this.refreshPlaylistView();
					Audio629455.this.updateShuffleIcon(Audio629455.this.getEffectiveShuffleMode());
					Audio629455.this.updateRepeatIcon(Audio629455.this.getEffectiveRepeatMode());

					if (isCurrentPlaylist) 
					{
						Audio629455.this.audioService.setPlaylist(Audio629455.this.playlist);
						Audio629455.this.audioService.startIndex = 0;
					}
				}

				// The refresh animation stops whether or not an expanded list was returned.
				Audio629455.this.stopRefreshAnimation();
			} 
			else if ("com.solretia.son.Audio629455.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) 
			{
				// Nothing to do once the playlist has been saved.
			} 
			else if ("com.solretia.son.Audio629455.PlaylistManager.broadcast.ERROR".equals(action)) 
			{
				// The status extra must hold an exact PlaylistStatus name; only ERROR_EXPANDING
				// acts, by stopping the refresh animation.
				String status = intent.getStringExtra("com.solretia.son.PlaylistManager.extra.STATUS");

				if (status != null) 
				{
					PlaylistStatus ps = PlaylistStatus.valueOf(status);

					switch (ps) 
					{
						case ERROR_EXPANDING: 
						{
							Audio629455.this.stopRefreshAnimation();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * A receiver for cache service broadcasts whose onReceive takes no action.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver 
	{
		public AudioCacheServiceReceiver()
		{

		}

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			
		}
	}

	/**
	 * On connect it stores the service, refreshes the controls and blinker, reconciles the
	 * service's playlist with this activity's list, and then performs at most one pending
	 * autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() 
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder service) 
		{
			// The binder must be a ServiceBinder. Its reference may yield null, which the checks
			// below allow for.
			Audio629455.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			Audio629455.this.serviceBound = true;
			Audio629455.this.updatePlaybackUi();

			if (Audio629455.this.audioService != null && Audio629455.this.isCurrentPlaylistPlaying()) 
			{
				AudioService.PlaybackState state = Audio629455.this.audioService.getPlaybackState();

				if (state == AudioService.PlaybackState.Paused) 
				{
					if (Audio629455.this.blinker != null) 
					{
						Audio629455.this.blinker.start();
					}
				}
			}

			// Reconciliation needs both lists. For example, a service that already plays this
			// playlist keeps its own copy, which the activity and adapter then adopt, so the rows
			// follow the object the service advances.
			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();

				// An empty service receives this activity's list, with no position restore, but
				// nothing is started here.
				if (serviceList == null || serviceList.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					// Adopt the service's copy when it holds the same playlist.
					if (playlist.isSamePlaylist(serviceList)) 
					{
						playlist = serviceList;
						
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
					}
				}

				// autoPlayTrack wins over pendingAutoPlay, and both are cleared, so a launch
				// request plays at most once.
				if (autoPlayTrack >= 0) 
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} 
				else if (pendingAutoPlay) 
				{
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}

			Audio629455.this.updateShuffleIcon(Audio629455.this.getEffectiveShuffleMode());
			Audio629455.this.updateRepeatIcon(Audio629455.this.getEffectiveRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) 
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			Audio629455.this.serviceBound = false;
		}
	};

	/**
	 * On connect it selects the cache data file, merges in this activity's own older cache file,
	 * and only then starts the sync task over the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() 
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder service) 
		{
			// The binder must be a ServiceBinder; this reference is used without a null check.
			Audio629455.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			Audio629455.this.cacheBound = true;
			Audio629455.this.audioCacheService.selectFile("audio_cache.dat");
			Audio629455.this.audioCacheService.mergeAndDelete("Audio629455_cache.dat");
			Audio629455.this.cacheSyncTask = new CacheSyncTask();
			Audio629455.this.cacheSyncTask.activity = Audio629455.this;
			Audio629455.this.cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) 
		{
			Audio629455.this.cacheBound = false;
			// A disconnect also drops pendingRequest.
			Audio629455.this.pendingRequest = null;
		}
	};

	// Toggles the current time label while playback is paused.
	private BlinkTimer blinker = new BlinkTimer( new Runnable() 
	{
		@Override
		public final void run() 
		{
			// Each run flips the label, and blinkVisible holds the visibility the next run
			// applies. stopBlinking stops the timer and forces the label back to VISIBLE.
			if (Audio629455.this.currentTimeView != null) 
			{
				if (Audio629455.this.blinkVisible) 
				{
					Audio629455.this.currentTimeView.setVisibility(View.VISIBLE);
				} 
				else 
				{
					Audio629455.this.currentTimeView.setVisibility(View.INVISIBLE);
				}

				Audio629455.this.blinkVisible = !Audio629455.this.blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and current time from the service, then posts itself again after 1000
	 * ms while the service is playing. It stops by itself once playback ends or the service or
	 * seek bar is gone.
	 */
	private Runnable seekUpdater = new Runnable() 
	{
		@Override
		public final void run() 
		{
			if (Audio629455.this.audioService == null) 
			{
				return;
			}

			if (Audio629455.this.seekBar != null) 
			{
				int pos = Audio629455.this.audioService.getPosition();

				// A position of -1 shows "0:00" as the time.
				if (pos != -1) 
				{
					Audio629455.this.seekBar.setProgress(pos);
					Audio629455.this.setCurrentTimeText(TimeFormat.format(pos));
				} 
				else 
				{
					Audio629455.this.seekBar.setProgress(pos);
					Audio629455.this.setCurrentTimeText("0:00");
				}

				if (Audio629455.this.audioService.isPlaying()) 
				{
					Audio629455.this.seekBar.postDelayed(Audio629455.this.seekUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds share text from the item's tags. For example, title "Song" with artist "A" and year
	 * "1999" gives "Song (A, 1999)", and album "B" with year "2001" and no artist gives "Song (B,
	 * 2001)". Without a title the uri is used, and for items with a url the uri is appended after
	 * a space.
	 */
	private String buildNowPlayingText(AudioItem item) 
	{
		// Without a title, the text falls back to the uri, or stays empty when there is no uri.
		String text = "";

		if (item != null) 
		{
			String title = item.title;

			if (title != null && title.length() > 0) 
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The parts inside the parentheses are joined by ", " in the order artist, album,
				// year. A title with no tags at all is used as it is, with no parentheses.
				if (hasArtist || hasAlbum || hasYear) 
				{
					text = title + " (";

					if (hasArtist) 
					{
						text = text + artist;

						if (hasAlbum) 
						{
							text = text + ", " + album;
						}

						if (hasYear) 
						{
							text = text + ", " + year;
						}
					} 
					else 
					{
						if (hasAlbum) 
						{
							text = text + album;

							if (hasYear) 
							{
								text = text + ", " + year;
							}
						} 
						else if (hasYear)
						{
							text = text + year;
						}
					}

					text = text + ")";
				} 
				else 
				{
					text = title;
				}

				if (item.hasUrl()) 
				{
					if (text.length() > 0) 
					{
						text = text + " ";
					}

					text = text + item.uri;
				}
			} 
			else 
			{
				String url = item.uri;

				if (url != null && url.length() > 0) 
				{
					text = item.uri;
				}
			}
		}

		// Whatever the text is, including empty, it is wrapped in the listening_to format string.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Checks the external storage write permission before setting a track as a system sound. The
	 * menu code and position are stored first, so the permission callback or dialog can pick them
	 * up.
	 */
	private void requestPermissionAndSetSound(int soundType, int index) 
	{
		this.pendingSoundType = soundType;
		this.pendingTrackIndex = index;

		// A result of 0 is PackageManager.PERMISSION_GRANTED; anything else needs a request.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) 
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) 
			{
				String msg = this.getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
				{
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) 
					{
						// -2 and -1 are DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE. Only
						// the positive button keeps the pending values, because
						// onRequestPermissionsResult reads pendingTrackIndex.
						switch (which) 
						{
							case -2: 
							{
								Audio629455.this.pendingSoundType = -1;
								Audio629455.this.pendingTrackIndex = -1;
								return;
							}
							case -1: 
							{
								// The menu code doubles as the request code, so
								// onRequestPermissionsResult cases 1, 2 and 3 match the menu
								// codes.
								ActivityCompat.requestPermissions(Audio629455.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio629455.this.pendingSoundType);
								return;
							}
							default: 
							{
								Audio629455.this.pendingSoundType = -1;
								Audio629455.this.pendingTrackIndex = -1;
								return;
							}
						}
					}
				};
				DialogInterface.OnCancelListener handler = new DialogInterface.OnCancelListener() 
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface) 
					{
						Audio629455.this.pendingSoundType = -1;
						Audio629455.this.pendingTrackIndex = -1;
					}
				};
				this.showConfirmDialog(msg, listener, handler);
			} 
			else 
			{
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
			}
		} 
		else 
		{
			int type;

			// Menu codes map to setSoundFromItem types: 1 gives 1, 2 gives 2, and 3 (alarm) gives
			// 4. Any other code does nothing, but the pending values are still cleared.
			switch (soundType) 
			{
				case 1: 
				{
					type = 1;
					this.setSoundFromItem(index, type);
					break;
				}
				case 2: 
				{
					type = 2;
					this.setSoundFromItem(index, type);
					break;
				}
				case 3: 
				{
					type = 4;
					this.setSoundFromItem(index, type);
					break;
				}
				default:
					break;
			}

			this.pendingSoundType = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the saved playlist file. The answer comes back as
	 * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; callers pass 86400000 ms (24 hours) or 0
	 * as the allowed age.
	 */
	private void loadPlaylist(long maxAgeMs) 
	{
		Intent intent = new Intent("com.solretia.son.Audio629455.PlaylistManager.action.LOAD", null, this, Audio629455_PlaylistManager.class);
		intent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", "Audio629455_playlist.json");
		intent.putExtra("com.solretia.son.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(intent);
	}

	/**
	 * Finishes a track info lookup. The fetch state is cleared at once, while the dialog work is
	 * posted to uiHandler, so this may be called from a background callback.
	 */
	void showTrackInfo(AudioItem item, ShoutcastInfo info) 
	{
		this.trackInfoTask = null;
		this.pendingTrackItem = null;

		if (this.uiHandler == null) 
		{
			return;
		}

		this.uiHandler.post(new Runnable() 
		{
			@Override
			public final void run() 
			{
				// The progress dialog (id 3) is removed before the info dialog (id 2) is shown.
				Audio629455.this.removeDialog(3);
				String trackName;
				String metadata;

				// empty() is compared by identity, so only that exact object counts as no stream
				// info.
				if (info != null && info != ShoutcastInfo.empty()) 
				{
					String sep = System.getProperty("line.separator");
					trackName = info.getSongTitle();

					if (trackName.length() > 0) 
					{
						// With stream info, the item title and the current song are separated by
						// two line separators; for example "Radio" and "Song" give "Radio", a
						// blank line, then "Song".
						trackName = item.title + sep + sep + trackName;
					} 
					else 
					{
						trackName = item.title;
					}

					Audio629455.this.trackInfoTitle = trackName;
					// A non-zero info.status reads as online. The listener, peak, maximum and
					// bitrate figures follow on separate lines.
					trackName = (info.status != 0) ? Audio629455.this.getString(R.string.metadata_status_online) : Audio629455.this.getString(R.string.metadata_status_offline);
					metadata = trackName + sep + Audio629455.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep + Audio629455.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + sep + Audio629455.this.getString(R.string.metadata_max_listeners, info.maxListeners) + sep + Audio629455.this.getString(R.string.metadata_bitrate, info.bitrate);
				} 
				else 
				{
					Audio629455.this.trackInfoTitle = item.title;
					metadata = "";
				}

				Audio629455.this.trackInfoShoutcast = metadata;
				// Artist, album and year are blanked, so onPrepareDialog hides those sections for
				// this dialog.
				Audio629455.this.trackInfoArtist = "";
				Audio629455.this.trackInfoAlbum = "";
				Audio629455.this.trackInfoYear = "";
				Audio629455.this.trackInfoDescription = item.description;
				Audio629455.this.trackInfoScrollY = 0;
				Audio629455.this.showingTrackInfo = true;
				Audio629455.this.showDialog(2);
				Audio629455.this.hasNewInfoHtml(item.uri);
			}
		});
	}

	// Ends a track-info lookup: the task and item are cleared, so onSaveInstanceState stops saving
	// a fetch in progress.
	void resetTrackInfo() 
	{
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
	}

	// Runs after the track fields are set: a newly shown info dialog starts at the top.
	void updateTrackInfoViews() 
	{
		this.trackInfoScrollY = 0;
	}

	// Runs before the info dialog is shown. onPrepareDialog fills every view of it, so nothing is
	// left to do here.
	void prepareTrackInfoDialog() 
	{
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) 
	{
		// The button may be absent from the layout, in which case nothing changes.
		ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);

		if (button == null) 
		{
			return;
		}

		int color;

		switch (mode) 
		{
			// SEQUENTIAL (off) and any other mode set the shuffle drawable and use
			// activeTintColor; SHUFFLE keeps the current drawable and uses defaultTintColor.
			case SEQUENTIAL: 
			{
				Drawable drawable = this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
				button.setImageDrawable(drawable);
				color = this.activeTintColor;
				button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				break;
			}
			case SHUFFLE: 
			{
				color = this.defaultTintColor;
				button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				break;
			}
			default: 
			{
				Drawable drawable = this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
				button.setImageDrawable(drawable);
				button.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the activity's list and the service's list, updates the icon,
	 * stores the mode as "PLAYLIST_MODE" and shows label as a toast when it is non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String label) 
	{
		if (this.playlist != null) 
		{
			this.playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) 
			{
				this.playlist.shuffle();
			}
		}

		Playlist curList = null;

		if (this.audioService != null) 
		{
			curList = this.audioService.getPlaylist();
		}

		if (curList != null) 
		{
			curList.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) 
			{
				// The service's list is reshuffled only when its order differs from the list just
				// shuffled above. When the service holds that same object, hasSameOrder is true,
				// so it is not shuffled a second time.
				boolean reshuffle = this.playlist == null || !curList.hasSameOrder(this.playlist);

				if (reshuffle) 
				{
					curList.shuffle();
				}
			}
		}

		this.updateShuffleIcon(mode);
		SharedPreferences sp = this.getPrefs();

		if (sp != null) 
		{
			SharedPreferences.Editor editor = sp.edit();

			if (editor != null) 
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getSavedShuffleMode sees the new value right
				// after this call.
				editor.commit();
			}
		}

		if (label != null && label.length() > 0) 
		{
			this.showToast(label);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeat) 
	{
		ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);

		if (view == null) 
		{
			return;
		}

		int color;

		switch (repeat) 
		{
			// OFF uses the plain repeat icon in activeTintColor, ONE_TRACK the repeat-one icon in
			// defaultTintColor, and ALL_TRACKS the plain icon in defaultTintColor.
			case OFF: 
			{
				Drawable drawable = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
				view.setImageDrawable(drawable);
				color = this.activeTintColor;
				view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ONE_TRACK: 
			{
				Drawable drawable = this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
				view.setImageDrawable(drawable);
				color = this.defaultTintColor;
				view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ALL_TRACKS: 
			{
				Drawable drawable = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
				view.setImageDrawable(drawable);
				color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
				view.setColorFilter(color);
				color = this.defaultTintColor;
				// This filter replaces the colorPrimary filter set just before, so
				// defaultTintColor is the tint that shows.
				view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				break;
			}
			default: 
			{
				Drawable draw = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
				view.setImageDrawable(draw);
				int col = this.activeTintColor;
				view.setColorFilter(col, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Pushes the repeat mode to the service and the list, updates the icon, saves it as
	 * "REPEAT_MODE" and toasts label when it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String label) 
	{
		if (this.audioService != null) 
		{
			this.audioService.setRepeatMode(repeat);
		}

		if (this.playlist != null) 
		{
			this.playlist.repeatMode = repeat;
		}

		this.updateRepeatIcon(repeat);
		SharedPreferences sp = this.getPrefs();

		if (sp != null) 
		{
			SharedPreferences.Editor editor = sp.edit();

			if (editor != null) 
			{
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}

		if (label != null && label.length() > 0) 
		{
			this.showToast(label);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the cancel
	 * listener covers back presses and outside touches.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) 
	{
		(new AlertDialog.Builder(this))
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * Shows the pause button only when the argument is true and the service holds this playlist;
	 * otherwise it shows the play button. Views missing from the layout are skipped.
	 */
	private void updatePlayPauseButtons(boolean playChanged) 
	{
		boolean playing = playChanged && this.isCurrentPlaylistPlaying();

		if (this.playButton == null) 
		{
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null)
		{
			if (playing) 
			{
				this.playButton.setVisibility(View.GONE);
			} 
			else 
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) 
		{
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) 
		{
			if (playing) 
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			} 
			else 
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null uri that differs from lastInfoHtml; a null uri gives false.
	 */
	private boolean hasNewInfoHtml(String uri) 
	{
		return uri == null ? false : !uri.equals(this.lastInfoHtml);
	}

	private void showToast(String message) 
	{
		if (message != null && message.length() > 0) 
		{
			// One Toast is reused, so rapid toggles replace the text instead of queueing several
			// toasts.
			if (this.toast == null) 
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) 
			{
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Explains why the system settings write permission is needed. The positive button opens the
	 * system screen for this package with request code 50, and onActivityResult continues from
	 * there with the stored values.
	 */
	private void requestWriteSettingsAndSetSound(int soundType, int index) 
	{
		this.pendingSoundType = soundType;
		this.pendingTrackIndex = index;
		String msg = this.getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
		{
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) 
			{
				switch (which) 
				{
					case -2: 
					{
						Audio629455.this.pendingSoundType = -1;
						Audio629455.this.pendingTrackIndex = -1;
						return;
					}
					case -1: 
					{
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.solretia.son"));
						Audio629455.this.startActivityForResult(intent, 50);
						return;
					}
					default: 
					{
						Audio629455.this.pendingSoundType = -1;
						Audio629455.this.pendingTrackIndex = -1;
						return;
					}
				}
			}
		};
		DialogInterface.OnCancelListener handler = new DialogInterface.OnCancelListener() 
		{
			@Override
			public final void onCancel(DialogInterface dialogInterface) 
			{
				Audio629455.this.pendingSoundType = -1;
				Audio629455.this.pendingTrackIndex = -1;
			}
		};
		this.showConfirmDialog(msg, listener, handler);
	}

	// Hands the freshly loaded playlist to the service, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist newList) 
	{
		// With no service, or no new list, nothing happens.
		if (this.audioService != null && newList != null) 
		{
			Playlist serviceList = this.audioService.getPlaylist();

			if (serviceList != null) 
			{
				Playlist.prepare();

				// The carry-over runs only when the service's list is not equal to this activity's
				// list but is the same playlist as newList; a different playlist returns without
				// handing newList over.
				if (!serviceList.isEqualTo((Object) this.playlist)) 
				{
					if (!serviceList.isSamePlaylist(newList)) 
					{
						return;
					}

					int index = serviceList.getCurrentIndex();

					// The service's index is trusted only while it still points at the service's
					// current item. Otherwise the item is found in newList by equality, then by
					// uri; for example, a current track that moved from position 3 to 5 gives
					// index 5.
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), this.audioService.getCurrentItem())) 
					{
						AudioItem item = this.audioService.getCurrentItem();

						if (item != null) 
						{
							index = newList.indexOf(item);

							if (index == -1) 
							{
								index = newList.indexOfUrl(item.uri);
							}
						} 
						else 
						{
							index = -1;
						}
					}

					// An index of -1, or one past the end of newList, leaves newList's own current
					// index as it is.
					if (newList.isValidIndex(index)) 
					{
						newList.setCurrentIndex(index);
					}
				}

				// newList takes the service's playback state, so the rows show the right indicator
				// at once.
				newList.playbackState = this.audioService.getPlaybackState();
			}

			this.audioService.setPlaylist(newList);
			this.audioService.startIndex = 0;
		}
	}

	private void setTotalTimeText(String text) 
	{
		if (this.totalTimeView == null) 
		{
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) 
		{
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * Works out the two tints and applies them to the controls. A color of -1 means the tint comes
	 * from the toolbar theme, and without a toolbar theme defaultTintColor keeps its previous
	 * value.
	 */
	private void applyToolbarColors(int color) 
	{
		if (color == -1) 
		{
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if (toolbarThemeId != 0) 
			{
				color = ThemeUtils.getActiveColor(ThemeUtils.resolveStyle(this, toolbarThemeId));
				this.defaultTintColor = color;
			}
		} 
		else 
		{
			this.defaultTintColor = color;
		}

		// activeTintColor starts equal to defaultTintColor and is replaced only when a toolbar
		// theme exists.
		this.activeTintColor = this.defaultTintColor;
		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (toolbarThemeId != 0) 
		{
			this.activeTintColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveStyle(this, toolbarThemeId), this.defaultTintColor);
		}

		ImageView playView = (ImageView) this.findViewById(R.id.play);

		if (playView != null) 
		{
			int c = this.defaultTintColor;
			playView.setColorFilter(c, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) this.findViewById(R.id.pause);

		if (pauseView != null) 
		{
			int c = this.defaultTintColor;
			pauseView.setColorFilter(c, PorterDuff.Mode.SRC_IN);
		}

		TextView titleTextView = (TextView) this.findViewById(R.id.track_title);

		if (titleTextView != null) 
		{
			int c = this.defaultTintColor;
			titleTextView.setTextColor(c);
		}

		TextView currentTimeTextView = (TextView) this.findViewById(R.id.time_current);

		if (currentTimeTextView != null) 
		{
			int c = this.defaultTintColor;
			currentTimeTextView.setTextColor(c);
		}

		ImageView prevView = (ImageView) this.findViewById(R.id.prev);

		if (prevView != null) 
		{
			int c = this.defaultTintColor;
			prevView.setColorFilter(c, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) this.findViewById(R.id.next);

		if (nextView != null) 
		{
			int c = this.defaultTintColor;
			nextView.setColorFilter(c, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start with activeTintColor; updateShuffleIcon and updateRepeatIcon
		// later switch to defaultTintColor for the modes that are on.
		ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);

		if (shuffleView != null) 
		{
			int c = this.activeTintColor;
			shuffleView.setColorFilter(c, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);

		if (repeatView != null) 
		{
			int c = this.activeTintColor;
			repeatView.setColorFilter(c, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeTextView = (TextView) this.findViewById(R.id.time_total);

		if (totalTimeTextView != null) 
		{
			int c = this.defaultTintColor;
			totalTimeTextView.setTextColor(c);
		}
	}

	/**
	 * Checks, in order, external storage, the playlist, the index, live streams and telephony for
	 * ringtones (type 1). Only when all pass does it ask SetRingtoneService to apply the track as
	 * the given sound type.
	 */
	private void setSoundFromItem(int itemIndex, int soundType) 
	{
		String msg;

		if (isStorageMounted()) 
		{
			if (playlist != null) 
			{
				AudioItem item;

				if (playlist.isValidIndex(itemIndex)) 
				{
					item = playlist.getItem(itemIndex);
				} 
				else 
				{
					item = null;
				}

				if (item != null) 
				{
					if (item.type.isLiveStream()) 
					{
						// getSoundTypeName accepts only 1, 2 and 4, which is why menu code 3 is
						// mapped to 4 before this method is called.
						msg = this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					} 
					else if (!this.hasPhoneService() && soundType == 1) 
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} 
					else 
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.solretia.son.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.solretia.son.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.solretia.son.SetRingtoneService.RINGTONE_TYPE", soundType);
						this.startService(intent);
					}
				} 
				else 
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} 
			else 
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} 
		else 
		{
			msg = this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String text) 
	{
		if (this.currentTimeView == null) 
		{
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) 
		{
			this.currentTimeView.setText(text);
		}
	}

	private void playTrackAt(int index) 
	{
		// The list's current index is set first, even when no service is bound, so the row
		// selection moves.
		Playlist pl = this.playlist;

		if (pl != null) 
		{
			pl.setCurrentIndex(index);
		}

		// The item is taken from the adapter; without an adapter, or without a service, nothing is
		// sent.
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item;
		item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if (item != null && this.audioService != null) 
		{
			// The service gets this list with startIndex 0 and autoplay off, and the play intent
			// then names the track explicitly through TRACK_INDEX.
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.solretia.son.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Dropping the cached title view makes the next setTitleText look it up again.
			this.titleView = null;

			// When not yet bound, the same play intent is used to bind, and the controls refresh
			// when audioConnection fires; otherwise they refresh now.
			if (!this.serviceBound) 
			{
				this.bindRequested = true;
				this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
			} 
			else 
			{
				this.updatePlaybackUi();
			}
		}
	}

	private static String getAnalyticsEventName() {
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String getSoundTypeName(int type) {
		String result;
		// Accepts only the setSoundFromItem types 1, 2 and 4; any other value throws
		// IllegalArgumentException.
		switch(type) {
			case 1: {
				result = this.getString(R.string.ringtone);
				break;
			}
			case 2: {
				result = this.getString(R.string.notification_sound);
				break;
			}
			case 4: {
				result = this.getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return result;
	}

	private void setTitleText(String title) 
	{
		// The text is stored even when no title view exists, so onSaveInstanceState keeps it.
		this.statusText = title;

		if (this.titleView == null) 
		{
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.titleView != null) 
		{
			this.titleView.setText(title);
		}
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the playlist manager service. The
	 * manager's current slot first gets a list carrying the key and the effective modes; the
	 * result arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.solretia.son.Audio629455.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio629455_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio629455/playlist_1075169_794668_629455";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = this.getEffectiveShuffleMode();
		expander.repeatMode = this.getEffectiveRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Playlist pl = expander.build();
		Audio629455_PlaylistManager.setCurrentPlaylist(pl);
		intent.putExtra("com.solretia.son.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629455_track_files);
		intent.putExtra("com.solretia.son.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629455_track_titles);
		intent.putExtra("com.solretia.son.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629455_track_descriptions);
		intent.putExtra("com.solretia.son.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629455_track_types);
		intent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", "Audio629455_playlist.json");
		// The manager is asked to save the expanded list to the same file that loadPlaylist reads.
		intent.putExtra("com.solretia.son.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		// The animation runs until the receiver handles PLAYLIST_EXPANDED or ERROR_EXPANDING, or
		// until onStop.
		this.startRefreshAnimation();
	}

	/**
	 * Shows the current playlist in the list, restores the scroll position and then carries out
	 * any one-time autoplay. The adapter is created once; later calls only swap its playlist.
	 */
	private void refreshPlaylistView() 
	{
		if (this.recyclerView == null)
		{
			return;
		}

		if (this.recyclerView.getAdapter() == null) 
		{
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio629455));
		} 
		else 
		{
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

			if (adapter != null) 
			{
				adapter.setPlaylist(this.playlist);
			}
		}

		this.restoreListPosition();

		if (this.playlist != null && this.audioService != null) 
		{
			boolean isMatch;

			// For example, autoPlayTrack 2 with a stopped service plays track 2, while a service
			// paused on this same list is left alone; either way autoPlayTrack is reset to -1.
			if (this.autoPlayTrack >= 0) 
			{
				isMatch = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

				// && binds tighter than ||, so this plays when the service is stopped, or when
				// it is paused on a different list.
				if (this.audioService.isStopped() || this.audioService.isPaused() && !isMatch) 
				{
					this.playTrackAt(this.autoPlayTrack);
				}

				this.autoPlayTrack = -1;
			} 
			else 
			{
				if (!this.pendingAutoPlay) 
				{
					return;
				}

				isMatch = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

				if (this.audioService.isStopped() || this.audioService.isPaused() && !isMatch) 
				{
					this.playTrackAt(0);
				}
			}

			// Reached after either autoplay branch has been tried, so pendingAutoPlay is cleared
			// whether or not anything played.
			this.pendingAutoPlay = false;
		}
	}

	private SharedPreferences getPrefs() 
	{
		// Mode 0 is Context.MODE_PRIVATE. The shuffle and repeat keys live in this named file,
		// while the list position uses the activity's own preferences.
		return this.getSharedPreferences("com.solretia.son.AudioActivity", 0);
	}

	private Playlist.RepeatMode getEffectiveRepeatMode() 
	{
		// Saved preferences take precedence. getSavedRepeatMode returns OFF when the key is
		// missing, so the list, service and OFF fallbacks below run only when no preferences
		// object is returned.
		Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();

		if (repeatMode == null) 
		{
			if (this.playlist != null) 
			{
				repeatMode = this.playlist.repeatMode;
			} 
			else if (this.audioService != null) 
			{
				repeatMode = this.audioService.getRepeatMode();
			} 
			else 
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getEffectiveShuffleMode() 
	{
		// Same precedence as repeat: saved preference, then this list, then the service, then
		// SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();

		if (shuffleMode == null) 
		{
			if (this.playlist != null) 
			{
				shuffleMode = this.playlist.shuffleMode;
			} 
			else if (this.audioService != null) 
			{
				shuffleMode = this.audioService.getShuffleMode();
			} 
			else 
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() 
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sp = this.getPrefs();

		if (sp != null) 
		{
			// A stored name that is not a RepeatMode constant makes valueOf throw.
			String name = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() 
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sp = this.getPrefs();

		if (sp != null) 
		{
			String name = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}

		return shuffleMode;
	}

	private void restoreListPosition() 
	{
		// The position is read from the activity's own preferences, where saveListPosition writes
		// it, and defaults to 0.
		SharedPreferences sp = this.getPreferences(0);

		if (sp != null) 
		{
			int firstVisiblePosition = sp.getInt("listIndex", 0);

			if (this.layoutManager != null) 
			{
				this.layoutManager.scrollToPosition(firstVisiblePosition);
			}
		}
	}

	private void saveListPosition() 
	{
		if (this.layoutManager != null) 
		{
			// -1 means no row is fully visible, which is stored as 0.
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == -1) 
			{
				index = 0;
			}

			SharedPreferences sp = this.getPreferences(0);

			if (sp != null) 
			{
				SharedPreferences.Editor editor = sp.edit();

				if (editor != null) 
				{
					editor.putInt("listIndex", index);

					if (this.playlist != null) 
					{
						// The list's playback state and current index are stored next to the
						// scroll position in the same commit.
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isCurrentPlaylistPlaying() 
	{
		// True whenever the service holds this playlist, whether it is playing, paused or stopped.
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	private boolean canWriteSettings() 
	{
		// Settings.System.canWrite exists from API 23; older versions need no extra permission.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private boolean hasPhoneService() 
	{
		boolean result = true;
		// A missing TelephonyManager counts as having phone service; otherwise a phone type of
		// NONE rules out ringtones.
		TelephonyManager telephony = (TelephonyManager) this.getSystemService("phone");

		if (telephony != null) 
		{
			int type = telephony.getPhoneType();
			result = type != TelephonyManager.PHONE_TYPE_NONE;
		}

		return result;
	}

	private static boolean isStorageMounted() 
	{
		String state = Environment.getExternalStorageState();
		return "mounted".equals(state);
	}

	private void startRefreshAnimation() 
	{
		boolean pending = true;

		if (this.refreshMenuItem != null) 
		{
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			pending = false;
		}

		// Without the menu item yet, remember to start once the menu is created.
		this.progressPending = pending;
	}

	private void stopRefreshAnimation() 
	{
		// progressPending is cleared as well, so a menu created later does not restart the
		// animation.
		if (this.refreshMenuItem != null) 
		{
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.progressPending = false;
	}

	private void updatePlaybackUi() 
	{
		// The seek bar is looked up on every call because onStop drops the cached view.
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);

		if (this.seekBar != null) 
		{
			// The controls follow the service only while it holds this playlist. Otherwise
			// everything resets to zero, the title shows no_track and the rows are redrawn.
			if (this.audioService != null && this.isCurrentPlaylistPlaying()) 
			{
				this.seekBar.setEnabled(true);

				if (this.audioService.hasTrack()) 
				{
					int dur = this.audioService.getDuration();
					this.seekBar.setMax(dur);

					// The title is replaced only when no title view is cached yet, no title was
					// ever set, or it still shows no_track, so an error or newer text survives.
					if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) 
					{
						String trackName = this.audioService.getNowPlayingText();
						this.setTitleText(trackName);
					}

					int pos = this.audioService.getPosition();
					String curTime;

					if (pos != -1) 
					{
						this.seekBar.setProgress(pos);
						curTime = TimeFormat.format(pos);
					} 
					else 
					{
						this.seekBar.setProgress(0);
						curTime = "0:00";
					}

					this.setCurrentTimeText(curTime);
					dur = this.audioService.getDuration();
					curTime = dur != -1 ? TimeFormat.format(dur) : "0:00";
					this.setTotalTimeText(curTime);

					// The seek updater is started only while playing; it stops rescheduling itself
					// when playback ends.
					if (this.audioService.isPlaying()) 
					{
						this.seekBar.postDelayed(this.seekUpdater, 1000L);
					}
				} 
				else 
				{
					this.seekBar.setProgress(0);
				}

				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
				{
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) 
					{

					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) 
					{

					}

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
					{
						// Only user drags seek, and only while the service holds this list; the
						// time label follows the thumb either way.
						if (fromUser && Audio629455.this.audioService != null) 
						{
							if (Audio629455.this.isCurrentPlaylistPlaying()) 
							{
								Audio629455.this.audioService.seekTo(progress);
							}

							Audio629455.this.setCurrentTimeText(TimeFormat.format(progress));
						}
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} 
			else 
			{
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTitleText(this.getString(R.string.no_track));
				this.stopBlinking();

				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

				if (adapter != null) 
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}	

	private void savePlaylistFile() 
	{
		Intent saveIntent = new Intent("com.solretia.son.Audio629455.PlaylistManager.action.SAVE", null, this, Audio629455_PlaylistManager.class);
		saveIntent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", "Audio629455_playlist.json");
		Audio629455_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(saveIntent);
	}	

	private void stopBlinking() 
	{
		if (this.blinker != null && this.currentTimeView != null) 
		{
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int position) 
	{
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position < 0) 
		{
			return;
		}

		this.playTrackAt(position);
		getAnalyticsEventName();
		this.getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) 
	{
		AudioItem item;
		// The group id encodes the action and the item id encodes the position;
		// onContextItemSelected reads both back. Positions outside the list get no entries at all.
		if (this.playlist != null && this.playlist.isValidIndex(position)) 
		{
			item = this.playlist.getItem(position);

			if (item != null) 
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} 
			else 
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, matching the check in setSoundFromItem.
			if (this.showRingtoneMenu && this.hasPhoneService()) 
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.showNotificationMenu) 
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.showAlarmMenu) 
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
            if (this.showShareMenu)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() 
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() 
	{
		return this.getString(R.string.Audio629455_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes back from the write settings screen. With permission granted, a
		// complete pending request continues into the storage permission check; otherwise it is
		// dropped.
		if (requestCode == 50) {
			if (this.canWriteSettings()) 
			{
				if (this.pendingSoundType != -1 && this.pendingTrackIndex != -1) 
				{
					this.requestPermissionAndSetSound(this.pendingSoundType, this.pendingTrackIndex);
				}
			} else {
				this.pendingSoundType = -1;
				this.pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			Intent intent;
			// Play hands this list to the service and plays its current index, or index 0 without
			// a list.
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
					intent.putExtra("com.solretia.son.extra.TRACK_INDEX", index);
					intent.putExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}

			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}

			} else {
				// When the service holds another list, previous and next only move this list's
				// index and redraw the rows; nothing plays.
				if (id == R.id.prev) {
					if (this.isCurrentPlaylistPlaying()) {
						intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					} else if (this.playlist != null) {
						this.playlist.previous();
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {

						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

				} else if (id == R.id.next) {
					if (this.isCurrentPlaylistPlaying()) {
						intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					} else if (this.playlist != null) {
						this.playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {

						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

				} else {
					String s;
					if (id == R.id.indicator_shuffle) {
						// The shuffle button toggles between SEQUENTIAL and SHUFFLE, and the toast
						// names the new state.
						if (this.getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
							s = this.getString(R.string.audio_shuffle_is_on);
							this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, s);
						} else {
							s = this.getString(R.string.audio_shuffle_is_off);
							this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, s);
						}

					} else if (id == R.id.indicator_repeat) {
						Playlist.RepeatMode repeatMode = this.getEffectiveRepeatMode();
						// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
						switch (repeatMode) {
							case OFF: {
								s = this.getString(R.string.repeating_current_song);
								this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, s);
								break;
							}

							case ONE_TRACK: {
								s = this.getString(R.string.repeating_all_songs);
								this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, s);
								break;
							}

							case ALL_TRACKS: {
								s = this.getString(R.string.repeat_is_off);
								this.setRepeatMode(Playlist.RepeatMode.OFF, s);
								break;
							}

							default:
								break;
						}
					}

				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		Intent intent = null;

		// The item id is the playlist position; -1 and unknown groups go to the superclass.
		int itemId = item.getItemId();

		if (itemId != -1) 
		{
			RecyclerView.Adapter adapter;

			switch (item.getGroupId()) 
			{
				// Group 6 stores the item and shows the progress dialog; onPrepareDialog for id 3
				// then starts the lookup.
				case 6: 
				{
					if (this.playlist != null) 
					{
						AudioItem item2 = this.playlist.getItem(itemId);

						if (item2 != null) 
						{
							this.pendingTrackItem = item2;
							this.showDialog(3);
						}
					}

					break;
				}

				case 1: {
					// Each sound entry goes straight to the storage permission check when settings
					// may be written, and otherwise through the write settings dialog first.
					if (showRingtoneMenu) {
						if (this.canWriteSettings()) {
							this.requestPermissionAndSetSound(1, itemId);
						} else {
							this.requestWriteSettingsAndSetSound(1, itemId);
						}
					}
					break;
				}
				case 2: {
					if (showNotificationMenu) {
						if (this.canWriteSettings()) {
							this.requestPermissionAndSetSound(2, itemId);
						} else {
							this.requestWriteSettingsAndSetSound(2, itemId);
						}
					}
					break;
				}
				case 3: {
					if (showAlarmMenu) {
						if (this.canWriteSettings()) {
							this.requestPermissionAndSetSound(3, itemId);
						} else {
							this.requestWriteSettingsAndSetSound(3, itemId);
						}
					}
					break;
				}
				case 4: {
					if (showShareMenu) {
						if (this.playlist != null) {
							AudioItem item2 = this.playlist.getItem(itemId);
							if (item2 != null) {
								String text = this.buildNowPlayingText(item2);
								// When the built text is empty, a share line naming the accent
								// color is used instead.
								String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppColors.getName(this, this.accentColor)) : text;
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							this.startActivity(intent);
						}
					}
					break;
				}

				// Groups 14 and 15 both play the chosen position.
				case 14: 
				case 15: 
				{
					this.playTrackAt(itemId);
					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
					break;
				}
				case 16: {
					if (this.audioService != null && this.playlist != null) {
						// Pause, stop and restart apply only when the service holds this list and
						// the position is the current one.
						boolean send = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);

						if (send) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
							this.startService(intent);
						}
					}
					break;
				}
				case 17: {

					if (this.audioService != null && this.playlist != null) 
					{
						boolean send = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);

						if (send) 
						{
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
							this.startService(intent);
						}
					}
					break;
				}
				case 18: 
				{
					if (this.audioService != null && this.playlist != null) 
					{
						boolean changed = false;
						boolean send = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);

						if (send) 
						{
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							this.audioService.seekTo(0);

							if (this.audioCacheService != null) 
							{
								// Resets the cache record's stored value for the item to 0 after
								// seeking the service to 0.
								this.audioCacheService.setItemValue(this.playlist.getItemKey(itemId), 0);
							}

							changed = true;
						} 
						else if (this.audioCacheService != null) 
						{
							this.audioCacheService.setItemValue(this.playlist.getItemKey(itemId), 0);
							changed = true;
						}

						if (changed) 
						{
							adapter = this.recyclerView.getAdapter();

							if (adapter != null) 
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 11: {
					if (this.playlist != null) {
						AudioItem item2 = this.playlist.getItem(itemId);
						if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
							// Each PendingIntent gets a fresh request code from IdGenerator, so
							// separate requests are not merged into one existing PendingIntent.
							int autoPlayRequestCode = IdGenerator.next();
							Playlist pl = this.playlist;
							String title = item2.title;
							Intent playIntent = new Intent("com.solretia.son.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.solretia.son.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.solretia.son.extra.PLAYER_TYPE", 0);

							if (pl != null) {
								playIntent.putExtra("com.solretia.son.extra.PLAYLIST_ID", pl.id);
							}

							playIntent.putExtra("com.solretia.son.extra.PLAYLIST_MANAGER_PREFIX", Audio629455_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty()) 
							{
								playIntent.putExtra("com.solretia.son.extra.TITLE", title);
							}

							Intent loadIntent = Audio629455_PlaylistManager.createLoadIntent(this, "Audio629455_playlist.json");
							PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
							playIntent.putExtra("com.solretia.son.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
							// The play request travels as a PendingIntent along with the download.
							// It carries the playlist id, the manager's action prefix and a load
							// intent, so the service can play the item once it is cached.
							PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayRequestCode, playIntent, 0);

							if (autoPlayIntent != null) 
							{
								// Bound: the request goes directly to the cache service. Unbound:
								// the same request is sent as a DOWNLOAD start intent.
								if (this.audioCacheService != null) 
								{
									this.audioCacheService.requestDownload(item2.uri, false, true, autoPlayIntent);
								} 
								else 
								{
									intent = new Intent("com.solretia.son.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.solretia.son.extra.FROM_URI", item2.uri);
									intent.putExtra("com.solretia.son.extra.AUTOPLAY", true);
									intent.putExtra("com.solretia.son.extra.AUTOPLAY_INTENT", autoPlayIntent);
									this.startService(intent);
								}

								getAnalyticsEventName();
								this.getActivityTitleForAnalytics();
							} 
							else 
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case 12: 
				{
					if (this.playlist != null) 
					{
						AudioItem item2 = this.playlist.getItem(itemId);

						if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) 
						{
							if (this.audioCacheService != null) 
							{
								this.audioCacheService.download(item2.uri);
							} 
							else 
							{
								// A plain download starts without autoplay when the cache service
								// is not bound.
								intent = new Intent("com.solretia.son.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.solretia.son.extra.FROM_URI", item2.uri);
								intent.putExtra("com.solretia.son.extra.AUTOPLAY", false);
								this.startService(intent);
							}
						}
					}
					break;
				}
				case 13: {
					if (this.playlist != null && this.audioCacheService != null) {
						AudioItem item2 = this.playlist.getItem(itemId);
						if (item2 != null) {
							this.audioCacheService.cancelDownload(item2.uri);
						}
					}
					break;
				}
				case 19: {
					if (this.playlist != null) {
						AudioItem item2 = this.playlist.getItem(itemId);
						if (item2 != null) {
							if (this.audioCacheService != null) 
							{
								// Deletion goes directly to the bound cache service, or otherwise
								// through a DELETE start intent.
								this.audioCacheService.deleteCached(item2.uri);
							} else {
								intent = new Intent("com.solretia.son.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.solretia.son.extra.FROM_URI", item2.uri);
								this.startService(intent);
							}
						}
					}
					break;
				} 

				default: 
				{
					return super.onContextItemSelected(item);
				}
			}
		} 
		else 
		{
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// super.onCreate runs first, and the superclass calls the setContentView override below,
		// so the views looked up here exist.
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio629455_activity_title);
		ViewStub controls = (ViewStub) this.findViewById(R.id.music_controls);

		if (controls != null) 
		{
			controls.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 (View.NO_ID) lets the inflated controls keep the id from their
			// own layout, which onToolbarSwatchReady looks up.
			controls.setInflatedId(-1);
			View inflatedControls = controls.inflate();

			if (inflatedControls == null) 
			{
				controls.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) 
		{
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) 
		{
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) 
		{
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) 
		{
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);

		if (prevButton != null) 
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);

		if (nextButton != null) 
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) 
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);

		if (repeatButton != null) 
		{
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler; the list is used without a null check from here
		// on.
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.accentColor == -1) 
		{
			this.accentColor = AppColors.getDefault(this);
		}

		boolean refreshed = false;

		// On recreation the track info state, the title text and the refresh flags come back from
		// the bundle. A saved pending item means a lookup was running.
		if (savedInstanceState != null) 
		{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastInfoHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (this.pendingTrackItem != null) 
			{
				refreshed = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");

			if (this.statusText != null) 
			{
				this.setTitleText(this.statusText);
			}

			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();

		// The autoplay extra is honored only on a fresh start, so recreation does not replay the
		// track.
		if (intent != null && savedInstanceState == null) 
		{
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.pendingAutoPlay = false;

		// When the manager is not already busy, the list is loaded or built now. When it is busy,
		// its result arrives through the receiver registered in onStart.
		if (!Audio629455_PlaylistManager.isLoadingOrExpanding(this)) 
		{
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio629455_track_types, R.array.Audio629455_track_files);

			if (this.playlistExpandable) 
			{
				this.refreshNeeded = true;
				// The saved file may be up to 24 hours old, unless a track info dialog or lookup
				// is being restored, in which case 0 is passed.
				long maxAge = !this.showingTrackInfo && !refreshed ? 86400000L : 0L;
				this.loadPlaylist(maxAge);
			} 
			else 
			{
				// A non-expandable list is built synchronously from the resource arrays and shown
				// at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio629455/playlist_1075169_794668_629455";
				expander = expander.withResources(this, R.array.Audio629455_track_files, R.array.Audio629455_track_titles, R.array.Audio629455_track_descriptions, R.array.Audio629455_track_types);

				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = this.getEffectiveShuffleMode();
				expander.repeatMode = this.getEffectiveRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				this.playlist = expander.build();
				this.refreshPlaylistView();
			}
		} 
		else 
		{
			if (savedInstanceState == null) 
			{
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio629455_track_types, R.array.Audio629455_track_files);
				this.refreshNeeded = this.playlistExpandable;
			}

			if (Audio629455_PlaylistManager.isExpanding(this)) 
			{
				this.startRefreshAnimation();
			}
		}

		// Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys control media volume here.
		this.setVolumeControlStream(3);
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();

		if (display != null) 
		{
			this.displayRotation = display.getRotation();
		}
		
		// -1 derives the tints from the toolbar theme; onToolbarSwatchReady later applies the
		// swatch color.
		this.applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog;

		switch (id) 
		{
			// Dialog 2 is the track info dialog. Its content is filled in onPrepareDialog, and
			// both dismiss paths clear showingTrackInfo so it is not restored.
			case 2: 
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = (new AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						Audio629455.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio629455.this.showingTrackInfo = false;
					}
				}).create();
				break;
			}
			// Dialog 3 is the indeterminate progress shown during a lookup; cancelling it cancels
			// the running task and removes the dialog.
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (Audio629455.this.trackInfoTask != null) {
							Audio629455.this.trackInfoTask.cancel(true);
							Audio629455.this.trackInfoTask = null;
							Audio629455.this.pendingTrackItem = null;
							Audio629455.this.removeDialog(3);
						}

					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem shareItem;

		if (this.showShareAction) 
		{
			shareItem = menu.findItem(R.id.share);

			if (shareItem != null) 
			{
				// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
				shareItem.setShowAsAction(2);

				if (shareItem != null) 
				{
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} 
		else 
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only for expandable playlists. An animation requested earlier
		// starts now that the item exists.
		if (this.refreshNeeded) 
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);

			if (this.progressPending) 
			{
				this.startRefreshAnimation();
			}
		} 
		else 
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	}

	@Override
	public void onDestroy() 
	{
		// A running lookup is cancelled and the service reference dropped, so late callbacks find
		// no task or service.
		if (this.trackInfoTask != null) 
		{
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.pendingTrackItem = null;
		this.audioService = null;
		if (this.blinker != null)
		{
			this.blinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		Intent intent;
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		boolean handled = true;

		// The repeat entries need a playlist; without one they report unhandled.
		switch (item.getItemId()) 
		{
			case R.id.goto_current_track: 
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.refresh: 
			{
				this.saveListPosition();
				this.expandPlaylist();
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				break;
			}
			case R.id.repeat_mode_all: 
			{
				if (this.playlist != null) 
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					this.setRepeatMode(repeatMode, null);
				} 
				else 
				{
					handled = false;
				}

				break;
			}
			case R.id.repeat_mode_off: 
			{
				if (this.playlist != null) 
				{
					repeatMode = Playlist.RepeatMode.OFF;
					this.setRepeatMode(repeatMode, null);
				} 
				else 
				{
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: 
			{
				if (this.playlist != null) 
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;					
					this.setRepeatMode(repeatMode, null);
				} 
				else 
				{
					handled = false;
				}
				break;
			}
			case R.id.share: 
			{
				String line = "";

				// With a track loaded, the share line comes from the service's now-playing text
				// plus the item's uri. Otherwise it comes from this list's current item, and with
				// neither, from the accent color name.
				if (this.audioService != null && this.audioService.hasTrack()) 
				{
					String trackName = this.audioService.getNowPlayingText();

					if (trackName != null && trackName.length() > 0 && !trackName.equals(this.getString(R.string.no_track))) 
					{
						line = this.getString(R.string.listening_to, trackName);
					}

					AudioItem currentItem = this.audioService.getCurrentItem();

					if (currentItem != null && currentItem.hasUrl()) 
					{
						if (line.length() > 0) 
						{
							line = line + " ";
						}

						line = line + currentItem.uri;
					}
				} 
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) 
				{
					line = this.buildNowPlayingText(this.playlist.getCurrentItem());
				}

				if (line.length() == 0) 
				{
					line = this.getString(R.string.listening_to, AppColors.getName(this, this.accentColor));
				}

				intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", line);
				this.startActivity(intent);
				break;
			}
			case R.id.shuffle_mode_off: 
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				this.setShuffleMode(shuffleMode, null);
				// Both shuffle entries return unhandled after applying the mode, so the superclass
				// also sees the item.
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: 
			{
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				this.setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			}
			case R.id.stop: 
			{
				if (this.audioService != null) 
				{
					intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				break;
			}
			default: 
			{
				handled = false;
				break;
			}
		}

		// Unhandled items go on to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is saved each time the activity leaves the foreground.
		this.saveListPosition();
		this.retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled from the saved track info fields. Each section's heading, rule and
		// text show only when its string is non-empty.
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView view = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (view != null) {
					String title;
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						title = this.trackInfoTitle;
					} else {
						title = this.getString(R.string.track_has_no_title);
					}

					view.setText(title);
				}

				View heading = this.trackInfoView.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				view = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (view != null) {
						view.setText(this.trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				view = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (view != null) {
						view.setText(this.trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				view = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (view != null) {
						view.setText(this.trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (view != null) {
						view.setText(this.trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out its
							// content.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio629455.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			AudioItem item = this.pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream is fetched only when its uri differs from lastInfoHtml;
					// otherwise the dialog opens at once without stream info.
					if (this.hasNewInfoHtml(item.uri)) {
						this.pendingTrackItem = item;
						Audio629455FetchCallback callback = new Audio629455FetchCallback(this, item);
						StreamInfoLoader loader = new StreamInfoLoader(callback);
						this.trackInfoTask = loader;
						loader.execute(new String[]{item.uri});
					} else {
						this.showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					this.pendingTrackItem = item;
					Audio629455TrackInfoCallback callback = new Audio629455TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						this.trackInfoTask = assetTask;
						try {
							String assetPath = item.uri;
							String folder = this.playlist.folder;
							// Asset paths are resolved under the playlist's folder when it has
							// one; for example, folder "a" and uri "b.mp3" open "a/b.mp3".
							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + assetPath;
							}

							AssetFileDescriptor fd = this.getAssets().openFd(assetPath);
							assetTask.execute(new AssetFileDescriptor[]{fd});
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackItem = null;
							if (this.uiHandler != null) {
								this.uiHandler.post(new Audio629455ShowTrackInfoTask(this, item));
							}
						}
					} else {
						UrlMetadataTask urlTask = new UrlMetadataTask(callback);
						this.trackInfoTask = urlTask;
						urlTask.execute(new String[]{item.uri});
					}
				}
			} else if (this.uiHandler != null) {
				// No pending item means there is nothing to look up, and a toast task is posted
				// instead.
				this.uiHandler.post(new Audio629455ToastTask(this));
			}
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		int checkId;
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		SubMenu submenu;
		if (item != null) 
		{
			submenu = item.getSubMenu();

			if (submenu != null) 
			{
				// The submenus check the entries that match the effective modes, so saved
				// preferences decide what shows checked.
				checkId = this.getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				item = submenu.findItem(checkId);

				if (item != null) 
				{
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null) 
		{
			submenu = item.getSubMenu();

			if (submenu != null) 
			{
				Playlist.RepeatMode repeatMode = this.getEffectiveRepeatMode();
				checkId = R.id.repeat_mode_off;
				switch (repeatMode) 
				{
					case ONE_TRACK: 
						checkId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS: 
						checkId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				item = submenu.findItem(checkId);

				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		// Request codes equal the menu codes (1, 2, 3); 3 is mapped to type 4. A result of 0 is
		// PERMISSION_GRANTED.
		switch (requestCode) 
		{
			case 1: 
			{
				if (grantResults.length > 0 && grantResults[0] == 0) 
				{
					int type = 1;
					this.setSoundFromItem(this.pendingTrackIndex, type);
				}
				break;
			}
			case 2: 
			{
				if (grantResults.length > 0 && grantResults[0] == 0) 
				{
					int type = 2;
					this.setSoundFromItem(this.pendingTrackIndex, type);
				}
				break;
			}
			case 3: 
			{
				if (grantResults.length > 0 && grantResults[0] == 0) 
				{
					int type = 4;
					this.setSoundFromItem(this.pendingTrackIndex, type);
				}
				break;
			}
			default: 
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// The pending values are cleared after every result, including denials and unknown request
		// codes.
		this.pendingSoundType = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() 
	{
		super.onRestart();

		// Only expandable lists react. A list left EXPANDED is expanded again, and a SAVED one is
		// reloaded if under 24 hours old.
		if (this.playlistExpandable) 
		{
			AdManager.refresh();
			PlaylistStatus status = Audio629455_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) 
			{
				this.expandPlaylist();
			} 
			else if (status == PlaylistStatus.SAVED) 
			{
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Flags a configuration change in progress; onPause resets it to false.
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (this.pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}

		outState.putString("LastBad7Html", this.lastInfoHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		// The scroll offset is read from the live view only while the info dialog is shown;
		// otherwise the key is not written and onCreate falls back to 0.
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			View scrollArea = this.trackInfoView.findViewById(R.id.scrollview);

			if (scrollArea != null)
			{
				this.trackInfoScrollY = scrollArea.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The player type preference is read on every start.
		this.playerType = PodcastPreferences.getPlayerType(this);

		// One pair of flags guards both binds, so the cache service is bound and unbound together
		// with the audio service.
		if (!this.serviceBound && !this.bindRequested)
		{
			this.bindRequested = true;
			Intent audioIntent = new Intent("com.solretia.son.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
			this.bindService(audioIntent, this.audioConnection, BIND_AUTO_CREATE);
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null)
		{
			IntentFilter audioServiceFilter = new IntentFilter("com.solretia.son.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.solretia.son.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.solretia.son.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.solretia.son.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.solretia.son.broadcast.ERROR");
			audioServiceFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();

			if (this.audioServiceReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
			}
		}

		if (this.setRingtoneReceiver == null)
		{
			IntentFilter setRingtoneFilter = new IntentFilter("com.solretia.son.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.solretia.son.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();

			if (this.setRingtoneReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, setRingtoneFilter);
			}
		}

		if (this.playlistManagerReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.solretia.son.Audio629455.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.solretia.son.Audio629455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.solretia.son.Audio629455.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.solretia.son.Audio629455.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.solretia.son.Audio629455.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();

			if (this.playlistManagerReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
			}
		}

		// The controls refresh now; when the service connects, audioConnection refreshes them
		// again.
		this.updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The list is saved unless it is not expandable or the manager is already saving or
		// expanding.
		if (this.playlistExpandable && !Audio629455_PlaylistManager.isSavingOrExpanding(this))
		{
			this.savePlaylistFile();
		}

		// The sync task is cancelled before unbinding, since it reads both service references.
		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Unbinding also covers a bind that has not connected yet, which is why bindRequested is
		// checked.
		if (this.serviceBound || this.bindRequested)
		{
			this.unbindService(this.audioConnection);
			this.unbindService(this.cacheConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}

		if (this.audioServiceReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// The cached views are dropped so the next start looks them up again, and the refresh
		// animation and its pending flag are cleared.
		this.titleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int titleColor)
	{
		// A primary color of -1 leaves the controls background unchanged; the title color is
		// applied in either case.
		if (primaryColor != -1)
		{
			this.toolbarColor = primaryColor;
			LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyToolbarColors(titleColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// The audio_main layout must provide the ids looked up in onCreate, including the
		// music_controls stub and the recycler.
		this.setContentView(R.layout.audio_main);
	}
}
