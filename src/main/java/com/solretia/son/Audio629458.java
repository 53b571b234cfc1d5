/*
 * Shows an audio playlist, binds to AudioService and AudioCacheService, and controls playback by
 * starting the service with play, pause, stop, prev and next intents. The playlist is either built
 * at once from resource arrays or loaded or expanded by Audio629458_PlaylistManager, whose results
 * come back as local broadcasts that swap in the new list and sync it with the service. Service
 * broadcasts drive the seek bar, the time labels, the title and the play and pause buttons.
 * Binding and receiver registration happen in onStart and are undone in onStop, so the service
 * references are only usable between them.
 */
package com.solretia.son;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

public class Audio629458 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Passed to every load, save and expand request sent to the playlist manager, so all three act
	 * on the same stored playlist file.
	 */
	private static final String PLAYLIST_FILENAME = "Audio629458_playlist.json";

	/**
	 * Set in playServiceConnection once the bind completes and cleared in onDestroy. Binding is
	 * asynchronous, so every use first checks for null.
	 */
	private AudioService audioService;
	/**
	 * serviceBound becomes true in onServiceConnected. bindRequested is set when bindService is
	 * called, so a second onStart before the connection arrives does not bind again. onStop
	 * unbinds if either flag is set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Computed from the track type and file arrays by Playlist.isExpandable. When true, the
	 * playlist goes through the manager's load, expand and save steps; otherwise onCreate builds
	 * it directly. It is kept in the saved instance state.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	/**
	 * Index from the launch intent's "AutoPlayTrack" extra, where -1 means none. Whichever of
	 * refreshPlaylistView or the service connection first has both a playlist and a service plays
	 * it and resets it to -1, so it plays once. autoPlayPending, when set, plays track 0 instead.
	 */
	private int autoPlayIndex = -1;
	/**
	 * Can be replaced by the manager's loaded or expanded list, or by the service's own instance
	 * when both describe the same playlist.
	 */
	private Playlist playlist;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	private static boolean enabled = true;
	private static AndromoActivity.ParentReachability themeHelper = new AndromoActivity.ParentReachability();

	/**
	 * These flags gate the context menu entries and the share options item. All start true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private View infoView;
	/**
	 * The track-info dialog (id 2) is filled from these fields before showDialog, and they are
	 * saved and restored across recreation. pendingTask and pendingItem describe a lookup that is
	 * still running behind the progress dialog (id 3).
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int infoScrollY;
	TrackInfoTask pendingTask;
	AudioItem pendingItem;
	/**
	 * Holds the last stream url whose info query failed with code -3 or -1, so that url is not
	 * queried again. volatile makes a write from a listener callback visible to other threads.
	 */
	volatile String lastHtml;

	/**
	 * Lowercases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Each receiver is registered with broadcastManager in onStart only while its field is null,
	 * and is unregistered and nulled in onStop. This keeps each one registered at most once per
	 * start.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Set when the cache service connects. cacheTask is started in that connection callback and
	 * cancelled in onStop.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private ServiceHolder cacheSession;
	private CacheSyncTask cacheTask;
	/**
	 * needRefresh decides whether the refresh menu item is kept. startProgressPending records that
	 * refresh progress was requested before the menu existed, so onCreateOptionsMenu can show it
	 * later.
	 */
	private boolean needRefresh, startProgressPending;
	private boolean retainingInstance;

	private MenuItem refreshItem;

	/**
	 * Carry a ringtone request across the permission dialog or the system settings screen. -1
	 * means no request is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	/**
	 * Codes 1 to 3 serve as the requestPermissions request codes and also select the ringtone
	 * type. 50 is the startActivityForResult code for the write-settings screen.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
	private static final int REQUEST_CODE_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_CODE_NOTIFICATION_SOUND_PERMISSION = 2;
	private static final int REQUEST_CODE_ALARM_SOUND_PERMISSION = 3;

	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both tints are recomputed by applyThemeColors in onCreate and again when the toolbar swatch
	 * is ready.
	 */
	private int primaryTint = 0xDFFFFFFF;
	private int iconTint = 0xDFFFFFFF;
	private int toolbarColor;
	/**
	 * -1 means unset; onCreate replaces it with AppColors.getDefault. The share text falls back to
	 * this colour's name.
	 */
	int accentColor = -1;
	/**
	 * Mirrors the text last put in the title view, so it can be saved and restored with the
	 * instance state.
	 */
	private String statusText;

	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	private static final String KEY_CURRENT_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_LAST_HTML = "LastBad7Html";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
	private static final String KEY_CAN_EXPAND = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";

	private static final String PLAYLIST_PREFERENCES_KEY = "com.solretia.son.AudioActivity";
	private static final String PLAYLIST_MODE_PREFERENCES_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREFERENCES_KEY = "REPEAT_MODE";

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * Each tick shows or hides the current-time label and flips blinkVisible, so the label blinks
	 * while playback is paused. resetBlink stops the timer and leaves the label visible.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Reads the service position and shows it on the seek bar and time label. A position of -1
	 * shows "0:00". The runnable re-posts itself 1000 ms later only while the service reports
	 * playing, so the loop ends on the first tick after playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {

				SeekBar sb = seekBar;
				if (sb != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						sb.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						sb.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						sb.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio629458_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The call to super runs first, because the lookups below need the content view it sets.
		super.onCreate(savedInstanceState);


		// Obtained first because onStart registers all three receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(Audio629458.this);
		setToolbarTitle(R.string.Audio629458_activity_title);


		// The music controls are inflated from a stub. With an inflated id of View.NO_ID, the
		// inflated view keeps the id from its own layout.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}


		// The play and pause buttons are cached in fields that updatePlayPauseButtons also fills
		// lazily. Prev, next, shuffle and repeat are only wired to this activity's onClick.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		ImageButton b = playButton;
		if (b != null) {
			b.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		b = pauseButton;
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton) findViewById(R.id.prev);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton) findViewById(R.id.next);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton) findViewById(R.id.indicator_repeat);
		if (b != null) {
			b.setOnClickListener(this);
		}


		// The layout manager set here is also what saveListPosition and restoreListPosition use to
		// read and set the scroll position.
		playlistView = (RecyclerView) findViewById(R.id.recycler);

		playlistView.setHasFixedSize(true);


		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppColors.getDefault(this);
		}

		// On recreation the dialog state is restored. A saved pendingItem means a lookup was
		// running, so the local flag (not the field) becomes true. Through
		// savedInstanceStateTrackInfo, that local flag later selects a maximum age of 0 for the
		// playlist load.
		boolean savedInstanceStateTrackInfo = false;
		if (savedInstanceState != null) {
			boolean showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			this.showingTrackInfo = showingTrackInfo;
			lastHtml = savedInstanceState.getString(KEY_LAST_HTML);
			pendingItem = savedInstanceState.getParcelable(KEY_CURRENT_TRACK_INFO);
			if (pendingItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			infoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			// A restored status text is written to the title view at once, so the title survives
			// rotation before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS);
			needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(KEY_CAN_EXPAND);

			savedInstanceStateTrackInfo = showingTrackInfo;
		}


		Intent startIntent = getIntent();
		String playlistId = getClass().getName();
		// The autoplay index is read only on first creation, so recreating the activity does not
		// play the track again.
		if (startIntent != null && savedInstanceState == null) {
			autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// If the manager is already loading or expanding, no new request is sent, because its
		// broadcast will deliver the result. The expandable flag is computed only on first
		// creation, since on recreation it comes from the bundle. An expansion in progress shows
		// the refresh progress.
		if (Audio629458_PlaylistManager.isLoadingOrExpanding(this)) {

			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio629458_track_types, R.array.Audio629458_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio629458_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			// An expandable list is loaded through the manager. The maximum age is 0 when a
			// track-info dialog is showing or restored; otherwise it is 1000*60*60*24 = 86,400,000
			// ms.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio629458_track_types, R.array.Audio629458_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				startPlaylistLoad(showingTrackInfo || savedInstanceStateTrackInfo ? 0L : 1000L * 60 * 60 * 24);
			} else {
				// A list that is not expandable is built at once from the four resource arrays,
				// with the saved shuffle and repeat modes and this class name as the owner.
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.key = "Audio629458/playlist_1075169_794668_629458";
				Playlist.PlaylistExpander resources = expander.withResources(this, R.array.Audio629458_track_files,
						R.array.Audio629458_track_titles, R.array.Audio629458_track_descriptions,
						R.array.Audio629458_track_types);
				resources.loadMode = Playlist.LoadMode.AUTOMATIC;
				resources.shuffleMode = getEffectiveShuffleMode();
				resources.repeatMode = getEffectiveRepeatMode();
				resources.ownerClassName = playlistId;
				playlist = resources.build();
				refreshPlaylistView();
			}
		}
		// The volume keys then adjust the music stream while this activity has focus.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);


		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the title colour from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running lookup and clears the pending
				// state. removeDialog makes the next showDialog(3) build a fresh dialog and run
				// onPrepareDialog again.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && infoView != null) {
				TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or missing title shows the track_has_no_title string instead.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				// The artist section is shown only when trackInfoArtist is non-empty. The album,
				// year, stream-info and description sections below follow the same rule.
				View artistHeading = infoView.findViewById(R.id.artist_heading);
				View artistLine = infoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = infoView.findViewById(R.id.album_heading);
				View albumLine = infoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = infoView.findViewById(R.id.year_heading);
				View yearLine = infoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = infoView.findViewById(R.id.description_heading);
				View descriptionLine = infoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroller is looked up only when a description is shown. The saved
						// offset is applied after layout, because scrolling before the view is
						// measured would be lost.
						final ScrollView scroller = (ScrollView) infoView.findViewById(R.id.scrollview);
						if (scroller != null) {
							// restore the scroll position once the dialog has been laid out
							scroller.post(new Runnable() {
								@Override
								public void run() {
									scroller.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Live streams query StreamInfoLoader unless their uri equals lastHtml, meaning an
			// earlier query for it failed. In that case empty info is shown at once. Each branch
			// returns after starting its task, so the final dismissal further down is skipped.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isDifferentFromLastHtml(item.uri)) {
						pendingItem = item;
						StreamInfoLoader shoutcastTask = new StreamInfoLoader(new StreamInfoLoader.FetchListener() {
							@Override
							public void onInfoLoaded(ShoutcastInfo metadata) {
								showTrackInfo(item, metadata);
							}

							@Override
							public void onError(String url, int code) {
								// Only codes -3 and -1 keep the url in lastHtml, so that stream
								// is not queried again. Other failures may pass.
								if (code == -3 || code == -1) {
									lastHtml = url;
								}
							}
						});
						pendingTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				// For other tracks, one listener serves both the asset and the url reader. It
				// dismisses the progress dialog, prefers a non-empty tag title over the item
				// title, and opens dialog 2 at the top.
				pendingItem = item;
				TrackInfoListener listener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						// A failed read gives no info, which counts as no tags.
						TrackInfo tags = info != null ? info : new TrackInfo();
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
						trackInfoTitle = tags.title != null && tags.title.length() > 0 ? tags.title : item.title;
						trackInfoArtist = tags.artist;
						trackInfoAlbum = tags.album;
						trackInfoYear = tags.year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						infoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};
				// The asset path gets the playlist folder as a prefix when the folder is
				// non-empty; for example, folder "music" and uri "a.mp3" give "music/a.mp3". If
				// openFd fails, the dialog is still shown from the item alone, posted to the
				// handler.
				if (item.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(listener);
					pendingTask = assetTask;
					try {
						String name = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + name : name;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									fillTrackInfo(item, null);
									infoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}
				// Tracks that are not assets read their tags from the uri on a background task.
				UrlMetadataTask urlTask = new UrlMetadataTask(listener);
				pendingTask = urlTask;
				urlTask.execute(new String[]{item.uri});
				return;
			}
			// Without a pending item there is nothing to look up, so the progress dialog is
			// removed in a posted runnable rather than during preparation.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Fills the info fields for a live stream. Metadata is compared by identity with
	 * ShoutcastInfo.empty(). Any other metadata appends the song to the title, e.g. "Station"
	 * plus two line separators plus "Song". It also builds the stream-info text from the status
	 * (non-zero reads as online), the listener counts and the bitrate.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo metadata) {
		String info;
		if (metadata != null && metadata != ShoutcastInfo.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + separator + separator + metadata.getSongTitle() : item.title;
			info = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
					.append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			info = "";
		}
		trackInfoShoutcast = info;
		// These are emptied so values from an earlier file track are not shown for a stream;
		// onPrepareDialog hides their sections because they are empty.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Ends a track-info lookup: the task and item are cleared, so onSaveInstanceState stops saving
	 * a fetch in progress.
	 */
	void resetTrackInfo() {
		pendingTask = null;
		pendingItem = null;
	}

	/**
	 * Runs after the info fields are set: a newly shown info dialog starts at the top.
	 */
	void updateTrackInfoViews() {
		infoScrollY = 0;
	}

	/**
	 * Runs before the info dialog is shown. onPrepareDialog fills every view of it, so nothing is
	 * left to do here.
	 */
	void prepareTrackInfoDialog() {
	}

	/**
	 * The pending state is cleared at once so a later save does not restart the lookup. The dialog
	 * work is posted to the handler so it runs on the main thread after the loader callback
	 * returns.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, metadata);
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (blinkHelper != null) {
			blinkHelper.stop();
		}
		super.onDestroy();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextColor) {
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;


			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(swatchTitleTextColor);
	}

	@Override
	public void onStart() {
		super.onStart();


		streamType = PodcastPreferences.getPlayerType(this);


		// Both services are bound together under one request flag, and the player intent carries
		// player type 0. onStop unbinds both together.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent bindIntent = new Intent("com.solretia.son.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}


		// The audio receiver listens for state, now-playing text, position, track and error
		// broadcasts from the service.
		if (null == audioReceiver) {
			IntentFilter intentFilter = new IntentFilter("com.solretia.son.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.solretia.son.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.solretia.son.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.solretia.son.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.solretia.son.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}


		if (null == ringtoneReceiver) {
			IntentFilter intentFilter = new IntentFilter("com.solretia.son.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.solretia.son.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (null == playlistReceiver) {
			IntentFilter intentFilter = new IntentFilter("com.solretia.son.Audio629458.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.solretia.son.Audio629458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.solretia.son.Audio629458.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.solretia.son.Audio629458.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.solretia.son.Audio629458.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Runs before the service connects, so it shows the disabled no-track state until
		// onServiceConnected calls it again.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {

			AdManager.refresh();
			PlaylistStatus ps = Audio629458_PlaylistManager.readStatus(this);
			if (ps == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (ps == PlaylistStatus.SAVED) {
				startPlaylistLoad(1000L * 60 * 60 * 24);
			}
		}

	}

	/**
	 * Asks the manager to load PLAYLIST_FILENAME. A file older than maxAgeMillis is handled by the
	 * manager, and the result arrives on PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.solretia.son.Audio629458.PlaylistManager.action.LOAD",
				null, Audio629458.this, Audio629458_PlaylistManager.class);
		intent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.solretia.son.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onStop() {
		super.onStop();


		if (playlistExpandable && !Audio629458_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		AsyncTask t = cacheTask;
		if (t != null) {
			t.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(playServiceConnection);
			unbindService(cacheServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}


		// These are dropped so the next updatePlaybackUi or setTrackTitle looks the views up
		// again.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable(KEY_CURRENT_TRACK_INFO, pendingItem);
		}
		outState.putString(KEY_LAST_HTML, lastHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && infoView != null) {
			View scroller = infoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				infoScrollY = scroller.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, infoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_START_PROGRESS, startProgressPending);
		outState.putBoolean(KEY_NEED_REFRESH, needRefresh);
		outState.putBoolean(KEY_CAN_EXPAND, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				showRefreshAction();
			}
		} else {

			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {

				Toast.makeText(Audio629458.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;

			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
			}
			break;

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			}
			break;

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
			}
			break;

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			}
			break;

			// The share text comes from the service's now-playing text plus its url when the
			// service has a track, else from the playlist's current item. For example, "Song" with
			// uri "u" gives listening_to("Song") + " u". If the text is still empty, the accent
			// colour name is used.
			case R.id.share: {
				String status = "";
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
						status = getString(R.string.listening_to, title);
					}

					AudioItem current = audioService.getCurrentItem();
					if ((current != null) && (current.hasUrl())) {
						if (status.length() > 0) {
							status += " ";
						}
						status += current.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					status = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (status.length() == 0) {
					status = getString(R.string.listening_to, AppColors.getName(this, accentColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, status);
				startActivity(shareIntent);
				handled = true;
			}
			break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// The stop item sends the service its own stop action.
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
			}
			break;

			default:
				break;
		}

		if (handled) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;
		SubMenu sub;

		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			sub = menuItem.getSubMenu();
			if (sub != null) {
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				MenuItem modeItem = sub.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			sub = menuItem.getSubMenu();
			if ((sub != null)) {
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();

				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
					break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
					break;
					default:
						break;
				}
				MenuItem modeItem = sub.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The mode is applied to the local list and then to the service's list, and stored with
	 * commit, which writes before returning. A toast is shown only for a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist service = null;
		if (audioService != null) {
			service = audioService.getPlaylist();
		}


		if (service != null) {
			service.shuffleMode = mode;


			// The service's list is shuffled only when hasSameOrder reports it does not share
			// this playlist's order, as this playlist was already shuffled above.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) || (!service.hasSameOrder(playlist))) {
					service.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_PREFERENCES_KEY, mode.name());
				editor.commit();
			}
		}
		if ((toast != null) && (toast.length() > 0)) {
			showToast(toast);
		}
	}

	/**
	 * The mode goes to the service, the local list, the icon and preferences, in that order.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREFERENCES_KEY, mode.name());
				editor.commit();
			}
		}
		if ((toast != null) && (toast.length() > 0)) {
			showToast(toast);
		}
	}

	private SharedPreferences getAppPreferences() {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFERENCES_KEY, Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Defaults to SEQUENTIAL when nothing is stored. Enum valueOf throws IllegalArgumentException
	 * for a stored name that is not a constant.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String value = prefs.getString(PLAYLIST_MODE_PREFERENCES_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(value);
		}
		return mode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String value = prefs.getString(REPEAT_MODE_PREFERENCES_KEY, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(value);
		}
		return mode;
	}

	/**
	 * The stored preference wins. loadSavedShuffleMode only returns null when getSharedPreferences
	 * returns null, and only then do the playlist, service and SEQUENTIAL fallbacks apply.
	 */
	private Playlist.ShuffleMode getEffectiveShuffleMode() {
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getEffectiveRepeatMode() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
			case REQUEST_CODE_RINGTONE_PERMISSION: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromPlaylist(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case REQUEST_CODE_NOTIFICATION_SOUND_PERMISSION: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromPlaylist(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case REQUEST_CODE_ALARM_SOUND_PERMISSION: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromPlaylist(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}


		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The playlist is placed in the manager's static slot before the service is started, so the
	 * save request has a list to write.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.solretia.son.Audio629458.PlaylistManager.action.SAVE",
				null, Audio629458.this, Audio629458_PlaylistManager.class);
		saveIntent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio629458_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Builds a list shell carrying the key and the effective modes and registers it with the
	 * manager. It then passes the four resource array ids, asks for a save after expanding, and
	 * shows refresh progress until an EXPANDED or ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {


		Intent expandIntent = new Intent("com.solretia.son.Audio629458.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio629458_PlaylistManager.class);
		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		expander.key = "Audio629458/playlist_1075169_794668_629458";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getEffectiveShuffleMode();
		expander.repeatMode = getEffectiveRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist p = expander.build();
		Audio629458_PlaylistManager.setCurrentPlaylist(p);
		expandIntent.putExtra("com.solretia.son.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio629458_track_files);
		expandIntent.putExtra("com.solretia.son.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio629458_track_titles);
		expandIntent.putExtra("com.solretia.son.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629458_track_descriptions);
		expandIntent.putExtra("com.solretia.son.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio629458_track_types);
		expandIntent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.solretia.son.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * If the menu item does not exist yet, only the pending flag is set; onCreateOptionsMenu shows
	 * the progress later.
	 */
	private void showRefreshAction() {
		MenuItem item = refreshItem;
		if (item != null) {
			MenuItemCompat.expandActionView(item);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressPending = false;
	}

	/**
	 * The seek bar is looked up on every call because onStop drops it. Controls are enabled only
	 * when the service holds this playlist; otherwise everything returns to the no-track state and
	 * the rows are redrawn.
	 */
	private void updatePlaybackUi() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		SeekBar sb = seekBar;
		if (sb == null) {
			return;
		}

		if ((audioService != null) && isCurrentPlaylistPlaying()) {
			sb.setEnabled(true);
			if (audioService.hasTrack()) {
				sb.setMax(audioService.getDuration());

				// The service text replaces the title only when there is no cached title view, no
				// status, or the status is the no_track string. This keeps a title set by a
				// broadcast.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				final int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					sb.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				} else {
					sb.setProgress(0);
					setCurrentTimeText("0:00");
				}

				final int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTimeText(TimeFormat.format(duration));
				} else {
					setTotalTimeText("0:00");
				}

				// Starts the once-a-second progress loop; progressUpdater stops itself when
				// playback stops.
				if (audioService.isPlaying()) {
					sb.postDelayed(progressUpdater, 1000L);
				}
			} else {
				sb.setProgress(0);
			}

			// Only drags by the user seek the service, and only while it plays this playlist. The
			// time label follows the drag in any case.
			sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && (audioService != null)) {
						if (isCurrentPlaylistPlaying()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormat.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			sb.setEnabled(false);
			sb.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetBlink();

			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		TextView ctv = currentTimeView;
		if (ctv != null) {
			ctv.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		TextView ttv = totalTimeView;
		if (ttv != null) {
			ttv.setText(text);
		}
	}

	/**
	 * The text is also stored in statusText, so a title set here survives recreation through the
	 * bundle.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		TextView tv = titleView;
		if (tv != null) {
			tv.setText(text);
		}
	}

	/**
	 * True when the service's playlist is the same playlist as this one, whether or not it is
	 * playing.
	 */
	private boolean isCurrentPlaylistPlaying() { return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()); }

	/**
	 * Exactly one of the two buttons is visible when both exist. Pause shows only when playing is
	 * reported and the service holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean play = isPlaying;
		play = play && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (play) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (play) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void startBlink() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	/**
	 * Runs only once the time label has been found, so the label is never left hidden.
	 */
	private void resetBlink() {
		if ((blinkHelper != null) && (currentTimeView != null)) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void updateModeIcons() {
		updateShuffleIcon(getEffectiveShuffleMode());
		updateRepeatIcon(getEffectiveRepeatMode());
	}

	/**
	 * ALL_TRACKS and ONE_TRACK use the active tint with their own icons. OFF and any other value
	 * use the inactive tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView ib = (ImageView) findViewById(R.id.indicator_repeat);
		if (ib != null) {
			switch (repeatMode) {
				case ALL_TRACKS:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ib.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					ib.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
				break;
				case ONE_TRACK:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					ib.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
				break;
				case OFF:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ib.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				break;
				default:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ib.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * SHUFFLE only changes the tint and keeps the current drawable. The other cases also reset the
	 * icon.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					ib.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
				break;
				case SEQUENTIAL:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				break;
				default:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * One Toast is created lazily and reused, with its text replaced each time.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			Toast t = toast;
			if (t == null) {
				toast = t = Toast.makeText(Audio629458.this, "", Toast.LENGTH_SHORT);
			}
			if (t != null) {
				t.setText(text);
				t.show();
			}
		}
	}

	/**
	 * The checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and telephony for the ringtone type. Each failure shows its own toast. On success
	 * SetRingtoneService gets the item, folder and type.
	 */
	private void setRingtoneFromPlaylist(int index, int type) {
		if (isExternalStorageMounted()) {
			final Playlist pl = playlist;

			if (pl != null) {
				AudioItem file = null;
				if (pl.isValidIndex(index)) {
					file = pl.getItem(index);
				}

				if (file != null) {
					if (file.type.isLiveStream()) {

						Toast.makeText(Audio629458.this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {

							Toast.makeText(Audio629458.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {

							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.solretia.son.SetRingtoneService.AUDIO_ITEM", file);
							ringtoneIntent.putExtra("com.solretia.son.SetRingtoneService.AUDIO_FOLDER", pl.folder);
							ringtoneIntent.putExtra("com.solretia.son.SetRingtoneService.RINGTONE_TYPE", type);
							startService(ringtoneIntent);
						}
					}
				} else {
					Toast.makeText(Audio629458.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio629458.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio629458.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Both buttons report to the same listener, which tells them apart by the button argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmationListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)

				.setMessage(message)

				.setPositiveButton(android.R.string.ok, confirmationListener)


				.setNegativeButton(android.R.string.cancel, confirmationListener)

				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws for any other value.
	 */
	private String getRingtoneTypeName(int type) {
		int id = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
			break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
			break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
			break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(id);
	}

	/**
	 * The request is stored first. When storage permission is missing, a rationale dialog or the
	 * system prompt is shown and the method returns; onRequestPermissionsResult completes it.
	 * Otherwise the code maps to a ringtone type and the pending state is cleared.
	 */
	private void setRingtoneWithPermission(int permissionType, int trackIndex) {
		permissionRequestCode = permissionType;
		permissionTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {


			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {


				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio629458.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
							break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
			} else {

				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionType);
			}
			return;
		}

		switch (permissionType) {
			case REQUEST_CODE_RINGTONE_PERMISSION:
				setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_CODE_NOTIFICATION_SOUND_PERMISSION:
				setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_ALARM_SOUND_PERMISSION:
				setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * OK opens the system write-settings screen for this package, and onActivityResult with code
	 * 50 resumes the request. Cancel or dismiss clears the pending state.
	 */
	private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
		permissionRequestCode = permissionType;
		permissionTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				switch (i) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.solretia.son"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
					break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		});
	}

	/**
	 * When settings became writable and a request is still pending, the request is re-run; that
	 * run may in turn ask for storage permission.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {



		if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {


			if (canWriteSettings()) {


				if ((permissionRequestCode != -1) &&
						(permissionTrackIndex != -1)) {
					setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
				}
			} else {


				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}


		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Below API 23 no separate grant exists, so this returns true.
	 */
	private boolean canWriteSettings() {


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private static boolean isExternalStorageMounted() { return Environment.MEDIA_MOUNTED.equals(
			Environment.getExternalStorageState()); }

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasTelephony() {
		boolean result = true;

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if ((tm != null) && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
			result = false;
		}

		return result;
	}

	/**
	 * A null url returns false, so a stream with a null uri is never queried.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		boolean result = false;
		if ((html != null) && (!html.equals(lastHtml))) {
			result = true;
		}
		return result;
	}

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise it checks
	 * that the file exists on disk.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * A title colour of -1 takes the tint from the toolbar theme's active colour. Any other value
	 * is used as given. The shuffle and repeat icons use the toolbar theme's inactive colour for
	 * that tint.
	 */
	private void applyThemeColors(int titleColor) {
		if (titleColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(Audio629458.this, R.attr.toolbar_theme);
			if (themeId != 0) {
				titleColor = ThemeUtils.getActiveColor(ThemeUtils.resolveStyle(Audio629458.this, themeId));
				primaryTint = titleColor;
			}
		} else {
			primaryTint = titleColor;
		}
		// iconTint starts equal to primaryTint and keeps that value when the toolbar theme
		// attribute resolves to 0.
		iconTint = primaryTint;
		int iconThemeId = ThemeUtils.getAttrResourceId(Audio629458.this, R.attr.toolbar_theme);
		if (iconThemeId != 0) {
			iconTint = ThemeUtils.getInactiveColor(ThemeUtils.resolveStyle(Audio629458.this, iconThemeId), primaryTint);
		}

		// Play, pause, prev, next, the title and both time labels use the active tint; shuffle and
		// repeat use the inactive one.
		ImageView pb = (ImageView) findViewById(R.id.play);
		if (pb != null) {
			pb.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		pb = (ImageView) findViewById(R.id.pause);
		if (pb != null) {
			pb.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(primaryTint);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(primaryTint);
		}
		pb = (ImageView) findViewById(R.id.prev);
		if (pb != null) {
			pb.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		pb = (ImageView) findViewById(R.id.next);
		if (pb != null) {
			pb.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		pb = (ImageView) findViewById(R.id.indicator_shuffle);
		if (pb != null) {
			pb.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		pb = (ImageView) findViewById(R.id.indicator_repeat);
		if (pb != null) {
			pb.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(primaryTint);
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();

			// Play hands this playlist to the service, resets its start offset and starts the
			// current index, or 0 without a playlist.
			if (id == R.id.play) {
				AudioService service = audioService;
				if (service != null) {
					service.setPlaylist(playlist);
					service.startIndex = 0;
					Intent playIntent = new Intent(service.getPlayAction(), null, this,
							service.getClass());
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					playIntent.putExtra("com.solretia.son.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, prev and next go to the service. Otherwise
				// only the local current index moves and the rows are redrawn, without starting
				// playback.
				boolean currentList = isCurrentPlaylistPlaying();
				if (currentList) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this,
							audioService.getClass());
					startService(prevIntent);
				} else {
					Playlist pl = playlist;
					if (pl != null) {
						pl.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio629458.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				boolean currentList = isCurrentPlaylistPlaying();
				if (currentList) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(nextIntent);
				} else {
					Playlist pl = playlist;
					if (pl != null) {
						pl.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio629458.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between the two modes. Repeat cycles OFF, then ONE_TRACK, then
				// ALL_TRACKS, then back to OFF, each with its own toast.
				if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		Playlist pl = playlist;
		if ((pl == null) || (!pl.isValidIndex(position))) {

			return;
		}
		AudioItem file = pl.getItem(position);


		if (file != null) {
			menu.setHeaderTitle(file.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Artist, album and year, when present, are joined in parentheses after the title. For
	 * example, title "T", artist "A", no album and year "Y" give "T (A, Y)", then a space and the
	 * url if the item has one. With no title the uri alone is used, and the result is always
	 * wrapped in listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String status = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				final boolean hasArtist = (artist != null) && (artist.length() > 0);
				final boolean hasAlbum = (album != null) && (album.length() > 0);
				final boolean hasYear = (year != null) && (year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					status = title + " (";

					if (hasArtist) {
						status += artist;

						if (hasAlbum) {
							status += ", " + album;
						}

						if (hasYear) {
							status += ", " + year;
						}
					} else {

						if (hasAlbum) {
							status += album;

							if (hasYear) {
								status += ", " + year;
							}
						} else if (hasYear) {
							status += year;
						}
					}

					status += ")";
				} else {
					status = title;
				}

				if (item.hasUrl()) {
					if (status.length() > 0) {
						status += " ";
					}
					status += item.uri;
				}
			} else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					status = item.uri;
				}
			}
		}

		status = getString(R.string.listening_to, status);
		return status;
	}

	/**
	 * The adapter is created on the first call; later calls swap in the playlist. After restoring
	 * the scroll, a pending autoplay runs only when the service is stopped, or paused on another
	 * playlist, so a track from this list is not restarted.
	 */
	private void refreshPlaylistView() {


		RecyclerView v = playlistView;
		if (v == null) {
			return;
		}

		RecyclerView.Adapter ta = v.getAdapter();
		if (ta == null) {
			ta = new PlaylistAdapter(Audio629458.this,
					Audio629458.this, Audio629458.this,
					playlist, R.layout.audio_list_row_audio629458);
			v.setAdapter(ta);
		} else {
			ta = v.getAdapter();
			if (ta != null) {
				PlaylistAdapter pa = (PlaylistAdapter) ta;
				pa.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if ((playlist != null) && (audioService != null)) {
			if (autoPlayIndex >= 0) {


				final boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || ((audioService.isPaused()) && (!same))) {
					playTrackAt(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}


				final boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || ((audioService.isPaused()) && (!same))) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) stored as 0. When a
	 * playlist exists it also stores its playback state and current track, all in this activity's
	 * private preferences.
	 */
	private void saveListPosition() {
		LinearLayoutManager llm = layoutManager;
		if (llm != null) {
			int position = llm.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					Playlist pl = playlist;
					if (pl != null) {
						editor.putString("playerState", pl.playbackState.name());
						int current = pl.getCurrentIndex();
						editor.putInt("currentTrack", current);
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int position = preferences.getInt("listIndex", 0);
			LinearLayoutManager llm = layoutManager;
			if (llm != null) {
				llm.scrollToPosition(position);
			}
		}
	}

	/**
	 * The current index is set before the item is fetched from the adapter. The service gets the
	 * whole playlist plus the index, and autoplay is turned off.
	 */
	private void playTrackAt(int position) {
		Playlist pl = playlist;

		if (pl != null) {
			pl.setCurrentIndex(position);
		}
		PlaylistAdapter pa = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem file = pa != null ? (AudioItem) pa.getItem(position) : null;

		if (file != null) {
			AudioService service = audioService;
			if (service != null) {
				service.setPlaylist(playlist);
				service.startIndex = 0;
				service.setAutoPlay(false);
				Intent playIntent = new Intent(service.getPlayAction(), null, this,
						service.getClass());
				playIntent.putExtra("com.solretia.son.extra.TRACK_INDEX", position);
				startService(playIntent);


				// The title view is dropped so it is looked up again. If the service is not bound
				// yet, it is bound with the play intent, and onServiceConnected refreshes the UI.
				titleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(playIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
				} else {

					updatePlaybackUi();
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		boolean postAnalytics = false;
		final int groupId = item.getGroupId();
		switch (groupId) {
			case 1: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(
								REQUEST_CODE_RINGTONE_PERMISSION, position);
					} else {
						requestWriteSettingsPermission(
								REQUEST_CODE_RINGTONE_PERMISSION, position);
					}
				}
			}
			break;

			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(
								REQUEST_CODE_NOTIFICATION_SOUND_PERMISSION, position);
					} else {
						requestWriteSettingsPermission(
								REQUEST_CODE_NOTIFICATION_SOUND_PERMISSION, position);
					}
				}
			}
			break;

			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(
								REQUEST_CODE_ALARM_SOUND_PERMISSION, position);
					} else {
						requestWriteSettingsPermission(
								REQUEST_CODE_ALARM_SOUND_PERMISSION, position);
					}
				}
			}
			break;

			case 4: {
				if (shareEnabled) {
					Intent shareIntent = null;
					Playlist pl = playlist;
					if (pl != null) {
						AudioItem entry = pl.getItem(position);
						if (entry != null) {
							String status = buildNowPlayingText(entry);
							if (status.length() == 0) {
								status = getString(R.string.listening_to, AppColors.getName(Audio629458.this, accentColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, status);
						} else {
							Toast.makeText(Audio629458.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio629458.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
			}
			break;

			// Setting pendingItem before showDialog(3) is what makes onPrepareDialog start the
			// lookup for this row.
			case 6: {
				Playlist pl = playlist;
				if (pl != null) {
					AudioItem entry = pl.getItem(position);
					if (entry != null) {
						pendingItem = entry;
						showDialog(3);
					}
				}
			}
			break;

			// The play intent carries the playlist id, the manager prefix, the title and a
			// PendingIntent that reloads the playlist. Each PendingIntent gets a fresh request
			// code from IdGenerator, so the system does not match it to an earlier one with an
			// equal intent. The cache service then downloads the uri with this intent, and a start
			// intent with AUTOPLAY true is used when the service is unbound.
			case 11: {
				Playlist pl = playlist;
				if (pl != null) {
					AudioItem entry = pl.getItem(position);
					if ((entry != null) && entry.isCacheable() && !entry.type.isLiveStream()) {
						int handlerID = IdGenerator.next();
						Playlist savedPlaylist = playlist;
						String savedTitle = entry.title;
						Intent playIntent = new Intent("com.solretia.son.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.solretia.son.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
						if (savedPlaylist != null) {
							playIntent.putExtra("com.solretia.son.extra.PLAYLIST_ID", savedPlaylist.id);
						}
						playIntent.putExtra("com.solretia.son.extra.PLAYLIST_MANAGER_PREFIX", Audio629458_PlaylistManager.getActionPrefix());
						if ((savedTitle != null) && (!savedTitle.isEmpty())) {
							playIntent.putExtra("com.solretia.son.extra.TITLE", savedTitle);
						}

						Intent loadIntent = Audio629458_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.solretia.son.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent pi = PendingIntent.getService(this, handlerID, playIntent, 0);

						if (pi == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						} else {
							AudioCacheService acs = audioCacheService;
							if (acs != null) {
								acs.requestDownload(entry.uri, false, true, pi);
							} else {
								Intent startIntent = new Intent("com.solretia.son.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
								startIntent.putExtra("com.solretia.son.extra.FROM_URI", entry.uri);
								startIntent.putExtra("com.solretia.son.extra.AUTOPLAY", true);
								startIntent.putExtra("com.solretia.son.extra.AUTOPLAY_INTENT", pi);
								startService(startIntent);
							}


							postAnalytics = true;
						}
					}
				}
			}
			break;

			// Download only: the service is called directly when bound, otherwise started with
			// AUTOPLAY false. Live streams and items that are not cacheable are skipped.
			case 12: {
				Playlist pl = playlist;
				if (pl != null) {
					AudioItem entry = pl.getItem(position);
					if ((entry != null) && entry.isCacheable() && !entry.type.isLiveStream()) {
						Intent startIntent = null;
						AudioCacheService acs = audioCacheService;
						if (acs != null) {
							acs.download(entry.uri);
						} else {
							startIntent = new Intent("com.solretia.son.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
									AudioCacheService.class);
							startIntent.putExtra("com.solretia.son.extra.FROM_URI", entry.uri);
							startIntent.putExtra("com.solretia.son.extra.AUTOPLAY", false);
						}
						if (startIntent != null) {
							startService(startIntent);
						}
					}
				}
			}
			break;

			case 13: {
				Playlist pl = playlist;
				if (pl != null) {
					AudioCacheService acs = audioCacheService;
					if (acs != null) {
						AudioItem entry = pl.getItem(position);
						if (entry != null) {
							acs.cancelDownload(entry.uri);
						}
					}
				}
			}
			break;

			case 14:
			case 15: {
				playTrackAt(position);


				postAnalytics = true;
			}
			break;

			// Pause (16) and stop (17) act only when the row is the current track of this playlist
			// in the service.
			case 16: {
				AudioService service = audioService;
				Playlist pl = playlist;
				if ((service != null) && (pl != null) && pl.isSamePlaylist(service.getPlaylist()) && pl.isCurrentIndex(position)) {
					service.startIndex = 0;
					service.setAutoPlay(false);
					Intent pauseIntent = new Intent(service.getPauseAction(), null, Audio629458.this,
							service.getClass());
					startService(pauseIntent);
				}
			}
			break;

			case 17: {
				AudioService service = audioService;
				Playlist pl = playlist;
				if ((service != null) && (pl != null) && pl.isSamePlaylist(service.getPlaylist()) && pl.isCurrentIndex(position)) {
					service.startIndex = 0;
					service.setAutoPlay(false);
					Intent stopIntent = new Intent(service.getStopAction(), null, Audio629458.this,
							service.getClass());
					startService(stopIntent);
				}
			}
			break;

			// Rewinding seeks the service to 0 when the row is playing. In either case the row's
			// stored cache value is set to 0, and the rows are redrawn if anything changed.
			case 18: {
				AudioService service = audioService;
				Playlist pl = playlist;
				if ((service != null) && (pl != null)) {
					boolean sourceChanged = false;
					AudioCacheService acs = audioCacheService;
					if (pl.isSamePlaylist(service.getPlaylist()) && pl.isCurrentIndex(position)) {
						service.startIndex = 0;
						service.setAutoPlay(false);
						service.seekTo(0);
						if (acs != null) {
							acs.setItemValue(pl.getItemKey(position), 0);
						}
						sourceChanged = true;
					} else if (acs != null) {
						acs.setItemValue(pl.getItemKey(position), 0);
						sourceChanged = true;
					}
					if (sourceChanged) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;

			case 19: {
				Playlist pl = playlist;
				if (pl != null) {
					AudioItem entry = pl.getItem(position);
					if (entry != null) {
						Intent startIntent = null;
						AudioCacheService acs = audioCacheService;
						if (acs != null) {
							acs.deleteCached(entry.uri);
						} else {
							startIntent = new Intent("com.solretia.son.AudioCache.action.DELETE", null, getApplicationContext(),
									AudioCacheService.class);
							startIntent.putExtra("com.solretia.son.extra.FROM_URI", entry.uri);
						}
						if (startIntent != null) {
							startService(startIntent);
						}
					}
				}
			}
			break;

			default:
				return super.onContextItemSelected(item);
		}

		if (postAnalytics) {
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}

		return true;
	}

	/**
	 * Callers assign the new list to the field before calling, so the comparison is against the
	 * new list itself. When the service's list differs but is the same playlist, its current item
	 * is located in the new list by index match, then by indexOf, then by url. The new list then
	 * takes the service's playback state and replaces the service's list.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist serviceList = audioService.getPlaylist();

			if (serviceList != null) {
				Playlist.prepare();

				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}

					int current = serviceList.getCurrentIndex();
					if ((current == -1) || (!AudioItem.areSame(serviceList.getItem(current), audioService.getCurrentItem()))) {
						AudioItem entry = audioService.getCurrentItem();
						if (entry != null) {
							current = newPlaylist.indexOf(entry);
							if (current == -1) {
								current = newPlaylist.indexOfUrl(entry.uri);
							}
						} else {
							current = -1;
						}
					}
					if (newPlaylist.isValidIndex(current)) {
						newPlaylist.setCurrentIndex(current);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * The selected cache file is merged before the sync task starts, so the task sees the merged
	 * records.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder bd = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) bd.serviceRef.get();

			cacheBound = true;


			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio629458_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.owner = Audio629458.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheSession = null;
		}
	};

	/**
	 * After the UI refresh, a paused service holding this playlist starts the blink. An empty
	 * service gets this playlist. If the service already holds the same playlist, its instance is
	 * adopted, so the activity and service share one current index and state.
	 */
	private ServiceConnection playServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder bd = (ServiceBinder) binder;
			audioService = (AudioService) bd.serviceRef.get();
			serviceBound = true;


			updatePlaybackUi();
			if ((audioService != null) && (isCurrentPlaylistPlaying()) &&
					(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
				startBlink();
			}


			Playlist pl = playlist;
			if ((pl != null) && (audioService != null)) {


				Playlist service_playlist = audioService.getPlaylist();
				if ((service_playlist == null) || (service_playlist.size() == 0)) {


					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {


					if (playlist.isSamePlaylist(service_playlist)) {


						playlist = service_playlist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);


						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(service_playlist);
						}
					}
				}

				// A pending autoplay runs here if refreshPlaylistView ran before the service was
				// bound.
				if (autoPlayIndex >= 0) {
					playTrackAt(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}



			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Every broadcast is ignored unless the service holds this playlist. After a state change the
	 * rows are redrawn, so the playing marker follows the state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.solretia.son.broadcast.STATE_CHANGED".equals(action)) {
				String playerState = intent.getStringExtra("com.solretia.son.extra.STATE");
				intent.getIntExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerState);
				switch (state) {
					// Stopped clears the title to "" unless it already shows no_track. Preparing
					// shows the pause button and resets the time to "0:00".
					case Stopped: {
						resetSeekBar();
						updatePlayPauseButtons(false);
						resetBlink();
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
					}
					break;
					case Preparing:
						AudioService p = audioService;
						if (p != null) {
							setTrackTitle(p.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						resetBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
					break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						resetBlink();
					break;
					case Paused: {
						updatePlayPauseButtons(false);
						startBlink();
					}
					break;
					default:
						break;
				}
				RecyclerView.Adapter ta = playlistView.getAdapter();
				if (ta != null) {
					ta.notifyDataSetChanged();
				}
			} else if ("com.solretia.son.broadcast.POSITION_CHANGED".equals(action)) {


				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.solretia.son.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			} else if ("com.solretia.son.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text shows no_track. Non-empty text is replaced with "" while the service
				// is stopped and a real title is shown.
				String title = intent.getStringExtra("com.solretia.son.extra.NOW_PLAYING_TEXT");
				if ((title != null) && (title.length() != 0)) {
					if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {


						title = "";
					}
				} else {


					title = getString(R.string.no_track);
				}
				setTrackTitle(title);
			} else if ("com.solretia.son.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.solretia.son.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.solretia.son.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Runs on a background thread and reads the owner's fields. For every row with a cache record,
	 * it checks the stored file and adjusts the record, and it marks the current row as playing,
	 * streaming or paused. It returns whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio629458 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean shouldRefresh = false;

			if ((owner.playlist != null) && (owner.audioCacheService != null)) {



				final boolean storageAvailable = ConnectivityUtils.isAvailable();
				final boolean downloadAllowed = ConnectivityUtils.isDownloadAllowed();
				AudioService service = owner.audioService;

				if (service != null) {

					AudioItem cacheItem = null;
					AudioItem serviceItem = null;
					String url_1 = "";
					boolean updateUI = false;
					// When the service holds another playlist, serviceItem is AudioItem.empty().
					// Every row is then treated as not current, because the checks below test
					// isOurTrack first.
					final boolean isOurTrack = owner.playlist.isSamePlaylist(service.getPlaylist());
					if (isOurTrack) {
						serviceItem = service.getCurrentItem();
					} else {
						serviceItem = AudioItem.empty();
					}

					int count = owner.playlist.size();
					// The loop also stops when the task is cancelled, which onStop does before
					// unbinding.
					for (int i = 0; (i < count) && (!isCancelled()); ++i) {
						cacheItem = owner.playlist.getItem(i);

						if (cacheItem != null) {
							url_1 = cacheItem.uri;
							boolean isSourceAudio = cacheItem.isSameTrack(serviceItem);

							if (owner.audioCacheService.containsItem(url_1)) {
								CacheItem entry = owner.audioCacheService.getCacheItem(url_1);
								// A record counts as usable only while cache storage is available
								// and the named file exists in the cache. A null or empty file name
								// counts as missing.
								boolean pathOkay = storageAvailable && owner.isCachedFilePresent(entry.fileName);

								// A flagged record loses its flag when its file is missing. A
								// DOWNLOADED record gains the flag when the file is present and
								// drops back to NONE when it is not.
								if (entry.pinned) {
									if (!pathOkay) {
										owner.audioCacheService.setItemFlag(url_1, false);
										updateUI = true;
									}
								} else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
									if (pathOkay) {
										owner.audioCacheService.setItemFlag(url_1, true);
									} else {
										owner.audioCacheService.setItemStatus(url_1, CacheItem.CacheState.NONE);
									}
									updateUI = true;
								}

								CacheItem.CacheState status = entry.state;

								// Queued downloads start only when downloads are allowed, and never
								// for live streams or items that are not downloadable.
								if (downloadAllowed && (status == CacheItem.CacheState.QUEUED)) {

									if (cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
										owner.audioCacheService.download(cacheItem.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING) ||
										(status == CacheItem.CacheState.STREAMING)) {
									// A record still marked PLAYING or STREAMING for a row that is
									// not the service's current track is set to STOPPED.
									if ((!isOurTrack) || (!isSourceAudio)) {


										owner.audioCacheService.setItemStatus(url_1, CacheItem.CacheState.STOPPED);
										updateUI = true;
									}
								}
							}

							if (isOurTrack && isSourceAudio) {
								if (service.isPlaying()) {
									if (service.isStreaming()) {
										owner.audioCacheService.setItemStatus(url_1,
												CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.setItemStatus(url_1,
												CacheItem.CacheState.PLAYING);
									}
									updateUI = true;
								} else if (service.isPaused()) {
									owner.audioCacheService.setItemStatus(url_1,
											CacheItem.CacheState.PAUSED);
									updateUI = true;
								}
							}
						}
					}
					shouldRefresh = updateUI;

				} else {



					// Without a bound player only the file checks run; queued downloads and
					// playback statuses are left unchanged.
					AudioItem entry = null;
					String url = "";
					boolean updateUI = false;
					int count = owner.playlist.size();
					for (int i = 0; (i < count) && (!isCancelled()); ++i) {
						entry = owner.playlist.getItem(i);
						if (entry != null) {
							url = entry.uri;

							if (owner.audioCacheService.containsItem(url)) {

								CacheItem item = owner.audioCacheService.getCacheItem(url);
								boolean pathOkay = storageAvailable && owner.isCachedFilePresent(item.fileName);

								if (item.pinned) {
									if (!pathOkay) {
										owner.audioCacheService.setItemFlag(url, false);
										updateUI = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (pathOkay) {
										owner.audioCacheService.setItemFlag(url, true);
									} else {
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									updateUI = true;
								}
							}
						}
					}
					shouldRefresh = updateUI;
				}
			} else {
				if (owner.playlist != null) {
					AudioCacheService acs = owner.audioCacheService;

				}
			}
			return Boolean.valueOf(shouldRefresh);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the rows on the main thread, and only when the task was not cancelled and
		 * reported a change.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean refresh = (Boolean) result;
			if (!isCancelled() && refresh && (owner.playlistView != null)) {
				RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * For LOADED and EXPANDED, isCurrentList is decided from the old list before it is replaced.
	 * It is true when the service has no list or holds the same playlist, and it is only true when
	 * audioService was non-null at that point.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if ("com.solretia.son.Audio629458.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isCurrentList = false;

				AudioService service = audioService;
				if (service != null) {
					isCurrentList = true;
					Playlist pl = service.getPlaylist();
					if (pl != null) {
						isCurrentList = pl.isSamePlaylist(playlist);
					}
				}
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				// The loaded list takes the effective modes, is synced with the service and shown,
				// then saved. If it was current, it is handed to the service.
				Playlist pl = Audio629458_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshPlaylistView();
					updateModeIcons();




					savePlaylist();


					if (isCurrentList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlaybackUi();
					if ((audioService != null) && (isCurrentPlaylistPlaying()) &&
							(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						startBlink();
					}
				}
			} else if ("com.solretia.son.Audio629458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A list that could not be loaded is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.solretia.son.Audio629458.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrentList = false;

				AudioService service = audioService;
				if (service != null) {
					isCurrentList = true;
					Playlist pl = service.getPlaylist();
					if (pl != null) {
						isCurrentList = pl.isSamePlaylist(playlist);
					}
				}
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				// Same as LOADED without the save, since the expand request asked the manager to
				// save. Refresh progress is hidden either way.
				Playlist pl = Audio629458_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshPlaylistView();
					updateModeIcons();
					if (isCurrentList) {


						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.solretia.son.Audio629458.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.solretia.son.Audio629458.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.solretia.son.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// Only ERROR_EXPANDING acts, ending the refresh progress. Enum valueOf throws
					// for a status name that is not a constant.
					PlaylistStatus ps = PlaylistStatus.valueOf(statusText);
					switch (ps) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
						}
						break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if ("com.solretia.son.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.solretia.son.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}
}
