/*
 * Runs a playlist screen for the tracks named by this screen's resource arrays. It lists the
 * tracks and drives play, pause, seek, shuffle and repeat. It also offers per-track actions:
 * setting a ringtone, sharing, caching and showing track details. Playback and caching live in two
 * bound services, so most UI actions become intents or direct calls to AudioService and
 * AudioCacheService, and results return as local broadcasts handled by the inner receivers. The
 * playlist is either built straight from resource arrays or loaded and rebuilt through
 * Audio629448_PlaylistManager, whose broadcasts replace the playlist field. That field, the
 * service references and the blink and progress runnables are state set up in onCreate and onStart
 * and torn down in onStop and onDestroy.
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

/**
 * Acts as its own click listener for the control bar and as the adapter's item-click and
 * context-menu listener, so row taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu, with the row index as the only link back to the playlist.
 */
public class Audio629448 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
/**
 * Context-menu group id of the track-info entry. onContextItemSelected tests it before its switch,
 * so it is kept apart from the ringtone and share groups 1 to 4 and the cache and playback groups
 * 11 to 19.
 */
private static final int GROUP_SHOW_TRACK_INFO = 6;
/**
 * Request code for the system write-settings screen; onActivityResult matches on it to resume a
 * ringtone request that was waiting for that permission.
 */
private static final int REQUEST_WRITE_SETTINGS = 50;
private static final String ANALYTICS_TYPE = "Audio";
/**
 * CURRENT_TRACK_INDEX, CURRENT_TRACK_STATE and LIST_INDEX are keys in the activity's own
 * preferences, all written together by saveListScroll; LIST_INDEX is read back by
 * restoreListScroll to scroll the list.
 */
private static final String CURRENT_TRACK_INDEX = "currentTrack";
private static final String CURRENT_TRACK_STATE = "playerState";
private static final String LIST_INDEX = "listIndex";
/**
 * REPEAT_MODE and PLAYLIST_MODE are keys in the named getPrefs file and hold enum constant names,
 * so the stored text must match a constant for valueOf to succeed when the modes are loaded.
 */
private static final String REPEAT_MODE = "REPEAT_MODE";
private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
private static boolean enabled = true;
/**
 * Static, so every instance of this screen shares one helper for isParentReachable.
 */
private static AndromoActivity.ParentReachability sDialogHelper = new AndromoActivity.ParentReachability();
/**
 * Theme color, -1 until onCreate replaces it with AppColors.getDefault; the share fallbacks pass
 * it to AppColors.getName to name the app in the message.
 */
int themeColor = -1;
private int toolbarColor;
private LocalBroadcastManager localBroadcastManager;
private String statusText;
private AudioService audioService;
private AudioCacheService audioCacheService;
private PlaylistManagerReceiver playlistManagerReceiver;
private AudioServiceReceiver audioServiceReceiver;
private SetRingtoneReceiver setRingtoneReceiver;
/**
 * Reconciliation task created each time the cache service connects and cancelled and dropped in
 * onStop.
 */
private Audio629448.CacheSyncTask cacheSyncTask;
/**
 * Content view of the track-info dialog, inflated in onCreateDialog and read by onPrepareDialog
 * and onSaveInstanceState; null until that dialog has been created once.
 */
private View trackInfoView;
/**
 * Vertical scroll of the track-info dialog: saved in the instance state, reapplied after layout in
 * onPrepareDialog, and reset to 0 whenever new info is about to be shown.
 */
int trackInfoScrollY;
/**
 * The trackInfo texts are what the track-info dialog displays. They are kept in the instance state
 * so a recreated activity can refill the dialog without fetching again.
 */
String trackInfoTitle;
String trackInfoAlbum;
String trackInfoArtist;
String trackInfoYear;
String trackInfoShoutcast;
String trackInfoDescription;
/**
 * Track whose info is being fetched; non-null means a lookup is under way. It is saved in the
 * instance state, and a restored value makes onCreate treat the start as a track-info restore.
 */
AudioItem pendingTrackInfoItem;
/**
 * Running metadata lookup, kept so the progress dialog's cancel listener and onDestroy can cancel
 * it.
 */
TrackInfoTask infoTask;
/**
 * Compared by hasNewHtml against a stream URL to decide whether stream info must be fetched again;
 * volatile, so a write on one thread is seen by reads on another.
 */
volatile String lastInfoHtml;
/**
 * True when the track resources must go through the playlist manager; it decides whether onRestart
 * reloads the playlist and onStop saves it.
 */
private boolean playlistExpandable;
/**
 * When set, the next playlist handoff starts track 0; onServiceConnected and refreshAdapter both
 * clear it once they act on it.
 */
private boolean autoPlayPending;
private boolean retainingInstance;
protected RecyclerView recyclerView;
protected LinearLayoutManager layoutManager;
private MenuItem refreshMenuItem;
/**
 * Set when the refresh spinner should run but the menu item does not exist yet;
 * onCreateOptionsMenu then starts it. Saved in the instance state.
 */
private boolean startProgressWhenReady;
/**
 * Keeps the refresh menu item; onCreateOptionsMenu removes that item when this is false.
 */
private boolean needRefreshAction;
boolean showingTrackInfo;
/**
 * The list shown by the adapter. It can be replaced by manager broadcasts or by the service's copy
 * in onServiceConnected, so methods read the field each time rather than keeping their own
 * reference.
 */
private Playlist playlist;
private ServiceHolder pendingRequest;
/**
 * permissionRequestCode and pendingTrackIndex hold a ringtone request (action code 1 to 3 and
 * track index) across permission prompts and screen changes; -1 in either means nothing is
 * pending.
 */
private int permissionRequestCode;
private int pendingTrackIndex;
private SeekBar seekBar;
private TextView currentTimeView;
private TextView totalTimeView;
private TextView trackTitleView;
private ImageButton playButton;
private ImageButton pauseButton;
/**
 * Starts as STREAM and is reread from PodcastPreferences on every onStart.
 */
private PlayerType playerType;
/**
 * One Toast reused by showToast, created on first use.
 */
private Toast toast;
/**
 * lightColor tints the active controls and labels, darkColor the inactive mode indicators;
 * applyThemeColors sets both.
 */
private int lightColor;
private int darkColor;
/**
 * serviceBound is true only while playbackConnection is connected. serviceBindRequested stops a
 * second bind in onStart before the connection arrives. onStop resets both.
 */
private boolean serviceBound;
private boolean serviceBindRequested;
/**
 * True while the cache connection is up; cleared when the cache service disconnects.
 */
private boolean cacheBound;
/**
 * Switches for the ringtone, notification, alarm and share context actions, all set to true in the
 * constructor; a switched-off action is neither offered nor run.
 */
private boolean ringtoneEnabled;
private boolean notificationEnabled;
private boolean alarmEnabled;
private boolean shareEnabled;
private boolean showShareAction;
/**
 * Visibility the blink runnable gives the elapsed-time label on its next tick; it flips after each
 * tick.
 */
private boolean titleBlinkVisible;
/**
 * Created in the constructor, so it posts to the thread that built the activity; onPrepareDialog
 * and showTrackInfo use it to run dialog work after the current call returns.
 */
private final Handler handler;
/**
 * Drives the paused-state blink of the elapsed-time label; stopped in onDestroy.
 */
private BlinkTimer blinkTimer;
private int displayRotation;
/**
 * Track index from the launch intent's AutoPlayTrack extra, -1 when none; consumed once, by
 * onServiceConnected or refreshAdapter, whichever first has both a playlist and a service.
 */
private int autoPlayTrack;
/**
 * Receives the playback service binding and hands the playlist over once it connects.
 */
private ServiceConnection playbackConnection;
/**
 * Receives the cache service binding and starts the cache reconciliation once it connects.
 */
private ServiceConnection cacheConnection;
/**
 * Updates the seek bar and elapsed time, then reposts itself every 1000 ms while the service
 * reports playing, so the loop ends by itself on pause or stop.
 */
private Runnable progressRunnable;
/**
 * Sets the -1 markers for no pending permission request, no pending track, no auto-play track and
 * unknown rotation. It then builds the two service connections and the two runnables, all of which
 * capture this activity.
 */
public Audio629448() {
    super();
    this.permissionRequestCode = -1;
    this.pendingTrackIndex = -1;
    this.playerType = PlayerType.STREAM;
    this.toast = null;
    // Placeholder control color until the toolbar theme has been resolved
    this.lightColor = 0xdfffffff;
    this.darkColor = 0xdfffffff;
    this.serviceBound = false;
    this.serviceBindRequested = false;
    this.ringtoneEnabled = true;
    this.notificationEnabled = true;
    this.alarmEnabled = true;
    this.shareEnabled = true;
    this.showShareAction = true;
    this.titleBlinkVisible = false;
    this.handler = new Handler();
    this.displayRotation = -1;
    this.autoPlayTrack = -1;
    this.playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio629448.this.serviceBound = false;
        }
        
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service comes from the binder's serviceRef; audioService is still checked for
            // null in the steps below.
            Audio629448.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Audio629448.this.serviceBound = true;
            // The seek bar is refreshed before the playlist handoff, so the controls match
            // whatever the service is doing at the moment of binding.
            Audio629448.this.updateSeekBar();
            // A service paused on this playlist gets the blink back, since the blink is the only
            // paused marker on the control bar.
            if (Audio629448.this.audioService != null && Audio629448.this.isPlayingThisPlaylist() && Audio629448.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio629448.this.startTitleBlink();
            }
            // Handoff. When the service holds an equivalent non-empty playlist, the activity
            // adopts the service's instance so the list shows its current index and state. When
            // the service has no tracks, it is given this one. A service holding a different
            // playlist is left as it is.
            if (Audio629448.this.playlist != null && Audio629448.this.audioService != null) {
                final Playlist currentPlaylist = Audio629448.this.audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (Audio629448.this.playlist.isSamePlaylist(currentPlaylist)) {
                        Audio629448.this.playlist = currentPlaylist;
                        // The handoff sets startIndex to 0 and turns the service's auto-play off,
                        // leaving playback to start only through an explicit play request.
                        Audio629448.this.audioService.startIndex = 0;
                        Audio629448.this.audioService.setAutoPlay(false);
                        // The adapter is still null if refreshAdapter has not run yet, in which
                        // case the adopted list is picked up when it does.
                        final PlaylistAdapter adapter = (PlaylistAdapter)Audio629448.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else {
                    Audio629448.this.audioService.setPlaylist(Audio629448.this.playlist);
                    Audio629448.this.audioService.startIndex = 0;
                    Audio629448.this.audioService.setAutoPlay(false);
                }
                // A track from the launch intent wins over autoPlayPending. Both are cleared so a
                // later reconnection does not start playback again.
                if (Audio629448.this.autoPlayTrack >= 0) {
                    Audio629448.this.playTrack(Audio629448.this.autoPlayTrack);
                    Audio629448.this.autoPlayTrack = -1;
                    Audio629448.this.autoPlayPending = false;
                }
                else if (Audio629448.this.autoPlayPending) {
                    Audio629448.this.playTrack(0);
                    Audio629448.this.autoPlayPending = false;
                }
            }
            // Mode icons are redrawn even without a playlist, since getShuffleMode and
            // getRepeatMode read the saved preferences first.
            Audio629448.this.updateModeIcons();
        }
    };
    this.cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio629448.this.cacheBound = false;
            Audio629448.this.pendingRequest = null;
        }
        
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Order on connect: the cache file is selected, then the screen-specific file is
            // merged and deleted, and only then does the reconciliation task read cache entries
            // through the same service.
            Audio629448.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Audio629448.this.cacheBound = true;
            Audio629448.this.audioCacheService.selectFile("audio_cache.dat");
            Audio629448.this.audioCacheService.mergeAndDelete("Audio629448_cache.dat");
            // A new task is made for each connection, because an AsyncTask instance can be
            // executed only once.
            Audio629448.this.cacheSyncTask = new CacheSyncTask();
            Audio629448.this.cacheSyncTask.activity = Audio629448.this;
            Audio629448.this.cacheSyncTask.execute();
        }
    };
    // Each tick toggles the elapsed-time label between VISIBLE (0) and INVISIBLE (4). INVISIBLE
    // keeps the label's space, so the rest of the control bar does not shift while it blinks.
    this.blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio629448.this.currentTimeView != null) {
                Audio629448.this.currentTimeView.setVisibility(Audio629448.this.titleBlinkVisible ? 0 : 4);
                Audio629448.this.titleBlinkVisible = !Audio629448.this.titleBlinkVisible;
            }
        }
    });
    this.progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Ends the loop when the service or seek bar is gone, for example after onStop sets
            // seekBar to null.
            if (Audio629448.this.audioService == null || Audio629448.this.seekBar == null) {
                return;
            }
            final int position = Audio629448.this.audioService.getPosition();
            // A position of -1 from the service is shown as 0:00 in the elapsed-time label.
            if (position != -1) {
                Audio629448.this.seekBar.setProgress(position);
                Audio629448.this.setCurrentTime(TimeFormat.format(position));
            }
            else {
                Audio629448.this.seekBar.setProgress(position);
                Audio629448.this.setCurrentTime("0:00");
            }
            // The repeat check runs after the update, so the last tick before a pause still draws
            // the final position.
            if (Audio629448.this.audioService.isPlaying()) {
                Audio629448.this.seekBar.postDelayed(Audio629448.this.progressRunnable, 1000L);
            }
        }
    };
}

    /**
     * Analytics title is the same string resource used for the toolbar title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio629448_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return Audio629448.ANALYTICS_TYPE;
    }
    
    /**
     * Builds the analytics event name from the type: "Audio" lowercased gives "audio", and the
     * suffix makes "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Delegates to the shared static helper with the style name "material".
     */
    @Override
    protected boolean isParentReachable() {
        return Audio629448.sDialogHelper.isReachable(this, "material");
    }
    
    /**
     * Parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * Called by the base class to set the layout; audio_main must contain the music_controls stub
     * and the recycler view that onCreate looks up without a null check.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    /**
     * Order matters. The control stub is inflated before its buttons are looked up, and saved
     * state is read before the start path picks a maximum age. applyThemeColors runs last, once
     * every tinted view exists.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before onStart, which registers the three receivers through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio629448_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            // setInflatedId(-1), which is View.NO_ID, lets the inflated layout keep its own id, so
            // onToolbarSwatchReady can find it as R.id.music_controls.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility
        // later; the other buttons only need the listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Row changes do not resize the recycler view, so it can skip a layout pass when the
        // adapter updates.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Falls back to the app's default color when nothing set themeColor before onCreate.
        if (this.themeColor == -1) {
            this.themeColor = AppColors.getDefault(this);
        }
        boolean restoringTrackInfo;
        // Restoring from the instance state. A saved pending lookup also counts as restoring track
        // info, even if the dialog itself was not showing.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastInfoHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved status line goes back in at once, so the title is not blank while the
            // service binds.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // The refresh-spinner flags and the expandable flag are restored before the start
            // path, which may overwrite them.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        // Launch extras are read only on a fresh start. After recreation the saved state applies,
        // so the auto-play track is not played a second time.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // Three start paths. If the manager is not loading or expanding and the tracks need
        // expansion, load the saved JSON. If it is not busy and no expansion is needed, build the
        // playlist in place. If the manager is busy, only restore the refresh state.
        if (!Audio629448_PlaylistManager.isLoading(this)) {
            // isExpandable inspects the type and file arrays to decide whether the tracks must be
            // built through the playlist manager.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio629448_track_types, R.array.Audio629448_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMilliseconds;
                // A normal start allows a saved playlist up to a day old, 86,400,000 ms (24 × 60 ×
                // 60 × 1000); with track info showing or being restored, 0 is passed instead.
                if (!this.showingTrackInfo && !restoringTrackInfo) {
                    maxAgeMilliseconds = 86400000L;
                }
                else {
                    maxAgeMilliseconds = 0L;
                }
                this.loadPlaylist(maxAgeMilliseconds);
            }
            else {
                // Direct path. The expander builds the playlist from the four resource arrays with
                // the saved modes, and the adapter is filled at once without the manager.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // Same key and owner class name as expandPlaylist uses, so both paths describe one
                // playlist.
                playlistExpander.key = "Audio629448/playlist_1075169_794668_629448";
                playlistExpander = playlistExpander.withResources(this, R.array.Audio629448_track_files, R.array.Audio629448_track_titles, R.array.Audio629448_track_descriptions, R.array.Audio629448_track_types);
                playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistExpander.shuffleMode = this.getShuffleMode();
                playlistExpander.repeatMode = this.getRepeatMode();
                playlistExpander.ownerClassName = this.getClass().getName();
                this.playlist = playlistExpander.build();
                this.refreshAdapter();
            }
        }
        else {
            // With the manager busy, the expandable flag is recomputed only on a fresh start;
            // after recreation the restored value stands. The spinner is shown only while the
            // manager is expanding.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio629448_track_types, R.array.Audio629448_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio629448_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume while this screen
        // is in front.
        this.setVolumeControlStream(3);

        // Loads the content ad into its container; onDelayedAdLoad repeats this call later.
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 makes applyThemeColors derive the colors from the toolbar theme.
		this.applyThemeColors(-1);
    }
    
    /**
     * A lightColor of -1 means take the toolbar theme's active color; without that theme
     * attribute, the current lightColor stays. darkColor is re-derived from the theme's inactive
     * color for the chosen lightColor, or equals it without a theme. Play, pause, prev, next and
     * the three labels take lightColor. The shuffle and repeat indicators start in darkColor until
     * updateModeIcons recolors them.
     */
    private void applyThemeColors(final int lightColor) {
        if (lightColor == -1) {
            final int toolbarStyleResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyleResId != 0) {
                this.lightColor = ThemeUtils.getActiveColor(ThemeUtils.resolveStyle(this, toolbarStyleResId));
            }
        }
        else {
            this.lightColor = lightColor;
        }
        this.darkColor = this.lightColor;
        final int toolbarStyleResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyleResId != 0) {
            this.darkColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveStyle(this, toolbarStyleResId), this.lightColor);
        }
        final ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.lightColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.lightColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.lightColor);
        }
        final TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.lightColor);
        }
        final ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.lightColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.lightColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.darkColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.darkColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.lightColor);
        }
    }
    
    /**
     * Called by the base class once the toolbar colors are known, so the control bar can match the
     * toolbar.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int titleTextColor) {
        // toolbarColor of -1 means no swatch color, and the control bar background is left unchanged.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        // titleTextColor is passed through, so -1 here also makes applyThemeColors re-derive the color.
        this.applyThemeColors(titleTextColor);
    }
    
    /**
     * Reloads the content ad into the same container onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Only expandable playlists are rechecked when the screen returns. If the manager reports
     * EXPANDED, expansion runs again; if SAVED, the saved file is loaded with a one-day maximum
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio629448_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    /**
     * The list scroll and the current track are written on every pause, so a later refreshAdapter
     * can restore the list position.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListScroll();
        this.retainingInstance = false;
    }
    
    /**
     * Marks that a configuration change is retaining state; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves the pending lookup, the info texts and scroll, the refresh-spinner flags and the
     * status line, so onCreate can rebuild both the info dialog and the menu state after
     * recreation.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastInfoHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is read from the live dialog only while it shows; otherwise no scroll is
        // written and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Both services are bound together, guarded so that a second onStart before the connection
        // arrives does not bind twice.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("com.solretia.son.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field, so registrations stay paired across start and stop.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.solretia.son.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.solretia.son.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.solretia.son.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.solretia.son.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.solretia.son.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.solretia.son.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.solretia.son.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.solretia.son.Audio629448.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.solretia.son.Audio629448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.solretia.son.Audio629448.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.solretia.son.Audio629448.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.solretia.son.Audio629448.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Brings the controls in line with the service; before the connection arrives audioService
        // may be null, which shows the idle no-track state.
        this.updateSeekBar();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved before the activity goes away, unless the manager is
        // saving or expanding.
        if (this.playlistExpandable && !Audio629448_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        // Stops the reconciliation loop, which checks isCancelled on each track.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A requested bind is undone too, whether or not it has connected yet.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playbackConnection);
            this.unbindService(this.cacheConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached views are dropped so later updates look them up again; a null seekBar also
        // ends the progress loop at its next tick.
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapses the spinner and clears startProgressWhenReady, so a restarted screen does not
        // show a stale refresh.
        this.hideRefreshAction();
    }
    
    /**
     * Cancels any lookup and clears its item, drops the service reference, and stops the blink
     * timer so it no longer touches the label.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        super.onDestroy();
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When shown, the share item is forced onto the toolbar with its share icon; otherwise it
        // is removed from the menu.
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only while refresh is needed. Keeping it in refreshMenuItem lets
        // showRefreshAction expand it later, and a spinner requested before the menu existed is
        // started here.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    /**
     * handled reports whether the item was consumed. The shuffle items set it to false after acting, so
     * super still sees them. The repeat items count as consumed only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean handled = true;
        switch (itemId) {
            default: {
                handled = false;
                break;
            }
            // The scroll position is saved before expanding, so refreshAdapter can return the list
            // to the same row after the EXPANDED broadcast.
            case R.id.refresh: {
                this.saveListScroll();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            }
            // Stop goes through the service's own stop action, sent as a start command to the
            // service class.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // This item only shows the "no current track" message.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // Share text, first match wins: the service's now-playing title plus its item URI,
            // then this playlist's current item formatted by formatNowPlaying, then a generic
            // message naming the theme color. For example, title "Song" with URI u gives
            // listening_to("Song") followed by " u".
            case R.id.share: {
                String nowPlayingText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title, so an idle service
                    // falls through to the URI or the generic text.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = this.formatNowPlaying(this.playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = this.getString(R.string.listening_to, AppColors.getName(this, this.themeColor));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                this.startActivity(intent);
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }
    
    /**
     * Checks the radio entries that match the saved modes every time the menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                final MenuItem shuffleModeItem = shuffleSubMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // OFF, and any mode without its own case, checks repeat_mode_off.
                int repeatModeMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatModeMenuItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatModeMenuItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem repeatModeItem = repeatSubMenu.findItem(repeatModeMenuItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Dialog 2 shows the collected track info; dialog 3 is the indeterminate progress shown while
     * info is fetched, and its lookup starts in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach it; both OK and cancel clear showingTrackInfo.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        Audio629448.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Audio629448.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes dialog 3,
                // so the next request builds it afresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (Audio629448.this.infoTask != null) {
                            Audio629448.this.infoTask.cancel(true);
                            Audio629448.this.infoTask = null;
                            Audio629448.this.pendingTrackInfoItem = null;
                            Audio629448.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }
    
    /**
     * showDialog calls this each time a managed dialog is shown. Dialog 2 is therefore refilled
     * from the fields, and dialog 3 starts a new lookup each time.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Dialog 2 is filled only while showingTrackInfo is true and its view exists.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String text;
                // An empty or null title shows the track_has_no_title text instead.
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    text = this.trackInfoTitle;
                }
                else {
                    text = this.getString(R.string.track_has_no_title);
                }
                titleText.setText(text);
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            // Each section (artist, album, year, stream status and description) has a heading, a
            // divider and a text. All three show for non-empty text and are GONE (8) otherwise, so
            // empty sections take no space.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(0);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(0);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(0);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(8);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(8);
                }
                if (artistText != null) {
                    artistText.setVisibility(8);
                }
            }
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(0);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(0);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(0);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(8);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(8);
                }
                if (albumText != null) {
                    albumText.setVisibility(8);
                }
            }
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(0);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(0);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(0);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(8);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(8);
                }
                if (yearText != null) {
                    yearText.setVisibility(8);
                }
            }
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(0);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(0);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(0);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(8);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(8);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(8);
                }
            }
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(0);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(0);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(0);
                    // The scroll is posted so it runs after the new text is laid out;
                    // ScrollView.scrollTo clamps to the content height, so scrolling earlier could
                    // stop short.
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio629448.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(8);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(8);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(8);
                }
            }
        }
        else if (id == 3) {
            // Picks the lookup by item kind. No item posts NoItemRunnable. A live stream fetches
            // stream info only when its URL differs from lastInfoHtml, and otherwise shows empty
            // info at once. An asset reads metadata from the APK assets; anything else reads
            // metadata from its URI.
            final AudioItem pendingTrackInfoItem = this.pendingTrackInfoItem;
            if (pendingTrackInfoItem == null) {
                if (this.handler != null) {
                    // Posted rather than run inline, so it runs after onPrepareDialog returns.
                    this.handler.post(new NoItemRunnable(this));
                }
                return;
            }
            if (pendingTrackInfoItem.type.isLiveStream()) {
                if (this.hasNewHtml(pendingTrackInfoItem.uri)) {
                    this.pendingTrackInfoItem = pendingTrackInfoItem;
                    final ShoutcastCallback shoutcastCallback = new ShoutcastCallback(this, pendingTrackInfoItem);
                    final StreamInfoLoader streamInfoLoader = new StreamInfoLoader(shoutcastCallback);
                    // The loader is stored in infoTask so the cancel listener and onDestroy can
                    // stop it.
                    this.infoTask = streamInfoLoader;
                    streamInfoLoader.execute(new String[] { pendingTrackInfoItem.uri });
                    return;
                }
                // ShoutcastInfo.empty() makes applyTrackInfo leave the stream section blank.
                this.showTrackInfo(pendingTrackInfoItem, ShoutcastInfo.empty());
                return;
            }
            this.pendingTrackInfoItem = pendingTrackInfoItem;
            final UrlCallback urlCallback = new UrlCallback(this, pendingTrackInfoItem);
            if (pendingTrackInfoItem.isAsset()) {
                final AssetMetadataTask assetMetadataTask = new AssetMetadataTask(urlCallback);
                this.infoTask = assetMetadataTask;
                try {
                    // The playlist folder prefixes the URI when set: folder "music" and URI
                    // "a.mp3" open "music/a.mp3", while an empty or null folder opens "a.mp3".
                    final String url = pendingTrackInfoItem.uri;
                    final String folder = this.playlist.folder;
                    final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                    assetMetadataTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                    return;
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    this.infoTask = null;
                    this.pendingTrackInfoItem = null;
                    if (this.handler != null) {
                        this.handler.post(new ErrorRunnable(this, pendingTrackInfoItem));
                    }
                    return;
                }
            }
            final UrlMetadataTask urlMetadataTask = new UrlMetadataTask(urlCallback);
            this.infoTask = urlMetadataTask;
            urlMetadataTask.execute(new String[] { pendingTrackInfoItem.uri });
        }
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // resultCode is not consulted; the permission itself is rechecked. If still denied, the
        // stored request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.permissionRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Request codes 1 to 3 are the ones setRingtoneWithPermission passes, mapped to ringtone types
     * 1, 2 and 4 as there; a grant result of 0 is PERMISSION_GRANTED. The pending fields are
     * cleared afterwards whatever the outcome, other request codes included.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }
    
    /**
     * Item ids are track indices and group ids choose the action. Groups 1 to 3 need
     * write-settings permission on API 23 and above before the storage check, group 4 shares one
     * track, and groups 11 to 19 act on caching and playback of the chosen track.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // An item without a track index is left to super.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // The item must be stored before showDialog, because onPrepareDialog for dialog 3 reads it
        // to start the lookup.
        if (groupId == GROUP_SHOW_TRACK_INFO) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.pendingTrackInfoItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // A switched-off action is still reported as handled, so the menu closes without
                // passing the item on.
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String shareText = this.formatNowPlaying(item);
                            // Uses the same generic fallback text as the toolbar share action.
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, AppColors.getName(this, this.themeColor));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            // Download and play, only for cacheable non-live items. The play intent carries the
            // track index, playlist id, manager prefix, optional title and a pending intent that
            // reloads the saved playlist JSON, so the service can rebuild the playlist without
            // this activity. Distinct IdGenerator request codes keep these PendingIntents apart,
            // since Intent comparison ignores extras.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        final int requestCode = IdGenerator.next();
                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        final Intent playPendingIntent = new Intent("com.solretia.son.audio.action.PLAY", null, this, AudioService.class);
                        playPendingIntent.putExtra("com.solretia.son.extra.TRACK_INDEX", itemId);
                        playPendingIntent.putExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playPendingIntent.putExtra("com.solretia.son.extra.PLAYLIST_ID", playlist.id);
                        }
                        playPendingIntent.putExtra("com.solretia.son.extra.PLAYLIST_MANAGER_PREFIX", Audio629448_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playPendingIntent.putExtra("com.solretia.son.extra.TITLE", title);
                        }
                        final Intent load = Audio629448_PlaylistManager.createLoadIntent(this, "Audio629448_playlist.json");
                        playPendingIntent.putExtra("com.solretia.son.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), load, 0));
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playPendingIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound the request is a direct call; otherwise
                            // the same download is sent as a DOWNLOAD intent carrying the autoplay
                            // extras.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.requestDownload(item.uri, false, true, autoplayIntent);
                            }
                            else {
                                final Intent intent = new Intent("com.solretia.son.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.solretia.son.extra.FROM_URI", item.uri);
                                intent.putExtra("com.solretia.son.extra.AUTOPLAY", true);
                                intent.putExtra("com.solretia.son.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(intent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only, with autoplay off; the same bound-or-intent choice as above applies.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            final Intent intent = new Intent("com.solretia.son.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solretia.son.extra.FROM_URI", item.uri);
                            intent.putExtra("com.solretia.son.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                        else {
                            this.audioCacheService.download(item.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Both groups play the chosen track.
            case 14:
            case 15: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Pause acts only when the chosen row is the current track of the service's own
            // playlist; a row of another list or another track is ignored.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // Stop uses the same current-track check as pause.
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // Sets the track's stored cache value to 0. For the current track of the service's
            // list the service also seeks to 0; for any other track only the cache value changes,
            // which needs the cache service. The rows are redrawn only when something changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemValue(this.playlist.getItemKey(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemValue(this.playlist.getItemKey(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy, by direct call when the cache service is bound, or by a
            // DELETE intent otherwise.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService == null) {
                            final Intent intent = new Intent("com.solretia.son.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solretia.son.extra.FROM_URI", item.uri);
                            this.startService(intent);
                        }
                        else {
                            this.audioCacheService.deleteCached(item.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }
    
    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }
    
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        // Each entry uses the track index position as its item id, so onContextItemSelected can look the
        // track up again.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(GROUP_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio, the same check setRingtone repeats before
            // acting.
            if (this.ringtoneEnabled && this.isTelephonyAvailable()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * True unless the device reports PHONE_TYPE_NONE (0); a missing TelephonyManager counts as
     * available.
     */
    private boolean isTelephonyAvailable() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }
    
    /**
     * requestCode is the action code from 1 to 3, and it doubles as the runtime-permission request code so
     * onRequestPermissionsResult can tell the actions apart. position is the track index. Both are
     * stored before any prompt so the asynchronous callbacks can finish the request.
     */
    private void setRingtoneWithPermission(final int requestCode, final int position) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = position;
        // Without storage permission there are two routes. When the system suggests a rationale, a
        // confirm dialog comes first, and OK (BUTTON_POSITIVE, -1) requests the permission while
        // negative or cancel clears the request. The fields stay set on these paths because
        // onRequestPermissionsResult reads them.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case -1: {
                                ActivityCompat.requestPermissions(Audio629448.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio629448.this.permissionRequestCode);
                                return;
                            }
                            default: {
                                Audio629448.this.permissionRequestCode = -1;
                                Audio629448.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Audio629448.this.permissionRequestCode = -1;
                        Audio629448.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            return;
        }
        // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4
        switch (requestCode) {
            case 1: {
                this.setRingtone(position, 1);
                break;
            }
            case 2: {
                this.setRingtone(position, 2);
                break;
            }
            case 3: {
                this.setRingtone(position, 4);
                break;
            }
            default: {
                break;
            }
        }
        // Cleared once the ringtone was requested directly, so a later callback finds nothing
        // pending.
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }
    
    /**
     * Stores the pending request, then on OK opens the system write-settings screen for this
     * package with REQUEST_WRITE_SETTINGS, so onActivityResult can resume it. Negative or cancel
     * drops the request.
     */
    private void requestWriteSettingsPermission(final int permissionRequestCode, final int pendingTrackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.solretia.son"));
                        Audio629448.this.startActivityForResult(intent, Audio629448.REQUEST_WRITE_SETTINGS);
                        return;
                    }
                    default: {
                        Audio629448.this.permissionRequestCode = -1;
                        Audio629448.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                Audio629448.this.permissionRequestCode = -1;
                Audio629448.this.pendingTrackIndex = -1;
            }
        });
    }
    
    /**
     * Both buttons share one listener, which tells them apart by the which argument: -1 for
     * positive and -2 for negative.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    
    /**
     * Before API 23 there is no runtime write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }
    
    /**
     * Handles the playlist manager's results; a loaded or expanded playlist replaces the field but
     * keeps the modes in effect now.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.solretia.son.Audio629448.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // serviceAdopts is worked out before the field is replaced, so it compares against
                // the old playlist: the service takes the new one only if it had none or held the
                // same playlist.
                final boolean serviceAdopts = Audio629448.this.audioService != null && (Audio629448.this.audioService.getPlaylist() == null || Audio629448.this.audioService.getPlaylist().isSamePlaylist(Audio629448.this.playlist));
                // Modes are read before the swap and copied onto the new list, so the loaded list
                // follows the current choice rather than its own values.
                final Playlist.RepeatMode repeatMode = Audio629448.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio629448.this.getShuffleMode();
                final Playlist loaded = Audio629448_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio629448.this.playlist = loaded;
                    Audio629448.this.playlist.repeatMode = repeatMode;
                    Audio629448.this.playlist.shuffleMode = shuffleMode;
                    Audio629448.this.syncServicePlaylist(Audio629448.this.playlist);
                    Audio629448.this.refreshAdapter();
                    Audio629448.this.updateModeIcons();
                    // Only the load path saves here; expansion is saved by the manager, as asked
                    // through SAVE_AFTER_EXPANDING.
                    Audio629448.this.savePlaylist();
                    if (serviceAdopts) {
                        Audio629448.this.audioService.setPlaylist(Audio629448.this.playlist);
                        Audio629448.this.audioService.startIndex = 0;
                    }
                    Audio629448.this.updateSeekBar();
                    // Restores the paused blink when the service is paused on this list.
                    if (Audio629448.this.audioService != null && Audio629448.this.isPlayingThisPlaylist() && Audio629448.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio629448.this.startTitleBlink();
                    }
                }
                return;
            }
            // When nothing could be loaded, the playlist is rebuilt from resources through
            // expandPlaylist.
            if ("com.solretia.son.Audio629448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio629448.this.expandPlaylist();
                return;
            }
            if ("com.solretia.son.Audio629448.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean serviceAdopts = Audio629448.this.audioService != null && (Audio629448.this.audioService.getPlaylist() == null || Audio629448.this.audioService.getPlaylist().isSamePlaylist(Audio629448.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio629448.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio629448.this.getShuffleMode();
                final Playlist expanded = Audio629448_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio629448.this.playlist = expanded;
                    Audio629448.this.playlist.repeatMode = repeatMode;
                    Audio629448.this.playlist.shuffleMode = shuffleMode;
                    Audio629448.this.syncServicePlaylist(Audio629448.this.playlist);
                    Audio629448.this.refreshAdapter();
                    Audio629448.this.updateModeIcons();
                    if (serviceAdopts) {
                        Audio629448.this.audioService.setPlaylist(Audio629448.this.playlist);
                        Audio629448.this.audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                Audio629448.this.hideRefreshAction();
                return;
            }
            // Only ERROR needs work here, and SAVED needs none. Among error statuses only
            // ERROR_EXPANDING hides the spinner; valueOf throws if the status text names no
            // PlaylistStatus constant.
            if (!"com.solretia.son.Audio629448.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.solretia.son.Audio629448.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.solretia.son.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            Audio629448.this.hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.solretia.son.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.solretia.son.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    /**
     * Every playback broadcast is ignored unless the service holds this playlist, so playback
     * started elsewhere does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio629448.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.solretia.son.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.solretia.son.extra.STATE");
                intent.getIntExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, or valueOf throws.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows the pause button, takes the title from the service,
                    // stops the blink and resets progress to 0:00.
                    case Preparing: {
                        if (Audio629448.this.audioService != null) {
                            Audio629448.this.setTrackTitle(Audio629448.this.audioService.getNowPlayingText());
                        }
                        Audio629448.this.updatePlayPauseButtons(true);
                        Audio629448.this.stopTitleBlink();
                        if (Audio629448.this.seekBar != null) {
                            Audio629448.this.seekBar.setProgress(0);
                        }
                        Audio629448.this.setCurrentTime("0:00");
                        break;
                    }
                    // Stopped resets progress and blanks the title unless it is the no_track text.
                    case Stopped: {
                        Audio629448.this.resetProgress();
                        Audio629448.this.updatePlayPauseButtons(false);
                        Audio629448.this.stopTitleBlink();
                        if (Audio629448.this.statusText != null && !Audio629448.this.statusText.equals(Audio629448.this.getString(R.string.no_track))) {
                            Audio629448.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing re-runs updateSeekBar, which sets the new duration and restarts the
                    // progress loop.
                    case Playing: {
                        Audio629448.this.updateSeekBar();
                        Audio629448.this.updatePlayPauseButtons(true);
                        Audio629448.this.stopTitleBlink();
                        break;
                    }
                    case Paused: {
                        Audio629448.this.updatePlayPauseButtons(false);
                        Audio629448.this.startTitleBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn after every state change so they can reflect the new state.
                final RecyclerView.Adapter adapter = Audio629448.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position broadcasts move the bar directly, between the once-a-second ticks of the
            // progress loop.
            if ("com.solretia.son.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio629448.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.solretia.son.extra.SEEK_POSITION", 0);
                    Audio629448.this.seekBar.setProgress(position);
                    Audio629448.this.setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            // Title rules: empty text shows no_track. A stopped service with a real title showing
            // gets a blank title, and otherwise the new text is shown.
            if ("com.solretia.son.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String nowPlayingText = intent.getStringExtra("com.solretia.son.extra.NOW_PLAYING_TEXT");
                String title;
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    title = Audio629448.this.getString(R.string.no_track);
                }
                else if (Audio629448.this.audioService != null && Audio629448.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio629448.this.statusText != null && !Audio629448.this.statusText.equals(Audio629448.this.getString(R.string.no_track))) {
                    title = "";
                }
                else {
                    title = nowPlayingText;
                }
                Audio629448.this.setTrackTitle(title);
                return;
            }
            // TRACK_CHANGED needs no work here; ERROR puts its message in the title line when one
            // is present.
            if (!"com.solretia.son.broadcast.TRACK_CHANGED".equals(action) && "com.solretia.son.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.solretia.son.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio629448.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    /**
     * Re-finds the seek bar on every call, because onStop sets the field to null.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's title is used only when no title is shown yet or the shown one
                    // is no_track, so a newer text such as an error message stays.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    this.setTotalTime((duration != -1) ? TimeFormat.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        // Starts the progress loop; pause and stop end it by the loop's own
                        // isPlaying check.
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is installed on every call. Only user drags seek, and only while
                // this playlist plays, but the time label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (!fromUser || Audio629448.this.audioService == null) {
                            return;
                        }
                        if (Audio629448.this.isPlayingThisPlaylist()) {
                            Audio629448.this.audioService.seekTo(progress);
                        }
                        Audio629448.this.setCurrentTime(TimeFormat.format(progress));
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTitleBlink();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Clears progress without looking at the service, finding the seek bar again if onStop dropped
     * it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }
    
    private void startTitleBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }
    
    /**
     * The label is forced visible after stopping, so a stop between toggles does not leave it
     * hidden.
     */
    private void stopTitleBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Both icons follow the effective modes, saved preferences first.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }
    
    /**
     * True only when the cache service is bound, the name is non-empty and the file at its cache
     * path exists; an unbound service reads as missing.
     */
    private boolean isCachedFilePresent(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }
    
    /**
     * Aligns the service with a new list. The current index is carried over from what the service
     * is playing, and the playback state is copied in. A list of another playlist is never pushed
     * onto a service that holds one.
     */
    private void syncServicePlaylist(final Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service list is not equal to this.playlist and is a different playlist,
                // the method returns before setPlaylist, leaving the service untouched.
                if (!servicePlaylist.isEqualTo((Object)this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's index is trusted only if the item there is what the service is
                    // playing. Otherwise the playing item is found in the new list by item, then
                    // by URI. Example: service index 3 holds another track and the playing one
                    // sits at 5 in the new list, so 5 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUrl(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new list's current index as
                    // it was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, which saveListScroll later
                // stores.
                playlist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }
    
    /**
     * Checks cache entries of this playlist against files on storage and against what the service
     * is playing, off the main thread, and reports whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object>
    {
        /**
         * Owning activity, set before execute; the background loop reads its playlist and services
         * through it.
         */
        Audio629448 activity;
        
        @Override
        protected final Object doInBackground(final Object... params) {
            final Playlist playlist = this.activity.playlist;
            boolean cacheChanged = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Storage availability and download permission are read once for the whole run.
                final boolean storageAvailable = ConnectivityUtils.isAvailable();
                final boolean canDownload = ConnectivityUtils.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // With another playlist playing, AudioItem.empty() is compared instead, and
                    // samePlaylist false already keeps the final state update from running.
                    final AudioItem playingItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    // Cancellation is checked before each track, so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean sameTrack = item.isSameTrack(playingItem);
                            if (this.activity.audioCacheService.containsItem(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                // Pinned entries whose file is gone, or whose storage is
                                // unavailable, get their flag cleared.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(url, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                // Queued entries restart their download when downloads are
                                // allowed. PLAYING or STREAMING entries that are not the track now
                                // playing are set to STOPPED.
                                final CacheItem.CacheState state = cacheItem.state;
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameTrack)) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The track now playing gets STREAMING or PLAYING, or PAUSED when
                            // paused.
                            if (samePlaylist && sameTrack) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    // A stopped service leaves the entry's state as it is;
                                    // continue moves on without marking a change.
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setItemStatus(url, newState);
                                cacheChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the file checks run, with the same rules as
                    // above.
                    final int size = this.activity.playlist.size();
                    for (int j = 0; j < size && !this.isCancelled(); ++j) {
                        final AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            final String url = item.uri;
                            if (this.activity.audioCacheService.containsItem(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.audioCacheService;
            }
            return cacheChanged;
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Object result) {
            // The adapter is redrawn only for a run that finished and changed something, and only
            // while the list view exists.
            if (!this.isCancelled() && (Boolean)result && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * The playlist is published through the manager's static holder before the SAVE intent starts,
     * so the manager finds it. The file name matches the one loadPlaylist and expandPlaylist use.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.solretia.son.Audio629448.PlaylistManager.action.SAVE", null, this, Audio629448_PlaylistManager.class);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", "Audio629448_playlist.json");
        Audio629448_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * statusText is recorded even when the view cannot be found, so it is still saved and restored
     * with the instance state.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    /**
     * Pause shows only when playing and the service holds this playlist; the two buttons are
     * always shown one at a time.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean showPause;
        if (isPlaying && this.isPlayingThisPlaylist()) {
            showPause = true;
        }
        else {
            showPause = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * SEQUENTIAL uses the shuffle drawable in darkColor and SHUFFLE keeps the drawable with
     * lightColor; any other value is drawn as inactive and returns early.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.darkColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.lightColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.darkColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Applies the mode to both this playlist and the service's playlist, saves it, and shows toastMessage as
     * a toast when toastMessage is non-empty.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reorders this list; turning it off only records the mode here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only if it does not already have this list's order,
            // so an already matching list is not reordered again.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !playlist.hasSameOrder(this.playlist) : true)) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        // commit writes synchronously, so the next getShuffleMode call already reads the new
        // value.
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(Audio629448.PLAYLIST_MODE, shuffleMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }
    
    /**
     * ONE_TRACK uses the repeat-one drawable; OFF is drawn in darkColor and the repeating modes in
     * lightColor. Any other value is drawn as inactive and returns early.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.darkColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.lightColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.lightColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.darkColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Sets the mode on the service and this playlist, saves it, and shows toastMessage as a toast when toastMessage is
     * non-empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        // The service is told through setRepeatMode, while the playlist field is set directly.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(Audio629448.REPEAT_MODE, repeatMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }
    
    /**
     * The current index moves first even when nothing can be played. The adapter lookup validates
     * position, and no playback starts without both an item and a service.
     */
    private void playTrack(final int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.solretia.son.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;
            // If not yet bound, the play intent itself is used to bind; onServiceConnected then
            // refreshes the seek bar, so the direct update is skipped.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updateSeekBar();
        }
    }
    
    /**
     * Names the RingtoneManager types 1 (ringtone), 2 (notification) and 4 (alarm). Any other
     * value throws IllegalArgumentException; for example 3 gives "Invalid type: 3".
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
        }
    }
    
    /**
     * position is the track index and ringtoneType the ringtone type (1, 2 or 4). Checks run in order, and the
     * first failure shows its toast and stops. Only type 1 needs a phone radio.
     */
    private void setRingtone(final int position, final int ringtoneType)
    {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item;
        if (this.playlist.isValidIndex(position)) {
            item = this.playlist.getItem(position);
        }
        else {
            item = null;
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!this.isTelephonyAvailable() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // SetRingtoneService gets the item, the playlist folder and the type as extras.
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.solretia.son.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.solretia.son.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.solretia.son.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        this.startService(intent);
    }
    
    /**
     * "mounted" is Environment.MEDIA_MOUNTED; read-only and every other state count as not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }
    
    /**
     * Publishes an expander carrying key, modes and owner, but no resource arrays, through the
     * manager's static holder. It then passes the four resource ids so the manager builds the
     * tracks and saves them, and starts the refresh spinner.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.solretia.son.Audio629448.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio629448_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio629448/playlist_1075169_794668_629448";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio629448_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.solretia.son.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629448_track_files);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629448_track_titles);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629448_track_descriptions);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629448_track_types);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", "Audio629448_playlist.json");
        intent.putExtra("com.solretia.son.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }
    
    /**
     * Gives the current playlist to the list, restores the saved scroll, and consumes any pending
     * auto-play.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity as its listeners; later calls only swap
        // the playlist, so the list keeps its view state.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio629448));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListScroll();
        if (this.playlist != null && this.audioService != null) {
            // Auto-play starts only if the service is stopped, or is paused on another playlist;
            // it never interrupts playback already under way. autoPlayTrack is consumed even when
            // nothing is played.
            if (this.autoPlayTrack >= 0) {
                final boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }
    
    /**
     * maxAgeMilliseconds is the maximum age of the saved file in milliseconds.
     */
    private void loadPlaylist(final long maxAgeMilliseconds) {
        // PlaylistManagerReceiver handles the outcome of this request.
        final Intent intent = new Intent("com.solretia.son.Audio629448.PlaylistManager.action.LOAD", null, this, Audio629448_PlaylistManager.class);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", "Audio629448_playlist.json");
        intent.putExtra("com.solretia.son.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        this.startService(intent);
    }
    
    /**
     * A named preferences file for the modes, separate from the per-activity getPreferences file
     * used for the list scroll.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.solretia.son.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * loadSavedRepeatMode defaults to OFF, so the playlist and service values are consulted only
     * when it returns null, which happens only when getPrefs gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * Same fallback chain as getRepeatMode, with SEQUENTIAL as the saved default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * A stored name that matches no RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString(Audio629448.REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }
    
    /**
     * A stored name that matches no ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString(Audio629448.PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }
    
    /**
     * With nothing saved, the list scrolls to row 0.
     */
    private void restoreListScroll() {
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt(Audio629448.LIST_INDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    
    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), along with the
     * playlist's playback state and current index.
     */
    private void saveListScroll() {
        if (this.layoutManager != null) {
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt(Audio629448.LIST_INDEX, firstVisibleItem);
                    if (this.playlist != null) {
                        edit.putString(Audio629448.CURRENT_TRACK_STATE, this.playlist.playbackState.name());
                        edit.putInt(Audio629448.CURRENT_TRACK_INDEX, this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * True only when the service's list is the same playlist as this one; a null service list
     * counts as another playlist if isSamePlaylist rejects it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void showRefreshAction() {
        boolean startProgress;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            startProgress = false;
        }
        else {
            startProgress = true;
        }
        this.startProgressWhenReady = startProgress;
    }
    
    /**
     * Collapses the spinner if the menu item exists, and always clears the deferred request.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }
    
    /**
     * Reuses one Toast, so a new message replaces the shown text instead of queueing another
     * toast; null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    /**
     * True when the URL is non-null and differs from lastInfoHtml; a null URL never triggers a
     * fetch.
     */
    private boolean hasNewHtml(final String url) {
        return url != null && !url.equals(this.lastInfoHtml);
    }
    
    /**
     * Fills the dialog fields. With stream info, a song title is appended after two line
     * separators, so item "Radio" and song "Tune" give "Radio", a blank line, then "Tune". The
     * stream section gets five lines: status, listeners, peak, maximum and bitrate. Artist, album
     * and year are cleared so their sections hide.
     */
    private void applyTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        String shoutcastText;
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle() : audioItem.title;
            // A status of 0 reads as offline, and any other value as online.
            shoutcastText = this.getString((shoutcastInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator
                    + this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator
                    + this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator
                    + this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        }
        else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }
    
    /**
     * Ends a track-info lookup: the task and item are cleared, so onSaveInstanceState stops saving
     * a fetch in progress.
     */
    void resetTrackInfo() {
        this.infoTask = null;
        this.pendingTrackInfoItem = null;
    }
    
    /**
     * Runs after the track fields are set: a newly shown info dialog starts at the top.
     */
    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }
    
    /**
     * Runs before the info dialog is shown. onPrepareDialog fills every view of it, so nothing is
     * left to do here.
     */
    void prepareTrackInfoDialog() {
    }
    
    /**
     * Clears the lookup state at once, then on the handler removes the progress dialog, fills the
     * fields, resets the scroll and shows dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.infoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio629448.this.removeDialog(3);
                    Audio629448.this.applyTrackInfo(audioItem, shoutcastInfo);
                    Audio629448.this.trackInfoScrollY = 0;
                    Audio629448.this.showingTrackInfo = true;
                    Audio629448.this.showDialog(2);
                    Audio629448.this.hasNewHtml(audioItem.uri);
                }
            });
        }
    }
    
    /**
     * Builds "title (details)" and appends the URI when there is one, then wraps the result in the
     * listening_to text; without a title only the URI is used.
     */
    private String formatNowPlaying(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Details list artist, album and year, comma-separated, skipping empty parts; for
                // example artist "A" and year "1999" give "Song (A, 1999)", and year alone gives
                // "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Example: title "Song", album "B", year "2001" and URI u give "Song (B, 2001) u"
                // before listening_to wraps it.
                text = audioItem.hasUrl() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            }
            else {
                final String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Control-bar clicks. Play, pause and stop go to the service as commands; prev and next move
     * the local list when the service is on another playlist.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // Play starts from this list's current index, or 0 without a playlist.
                intent.putExtra("com.solretia.son.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // Prev goes through the service only when it holds this playlist; otherwise the local
            // current index moves back and the rows are redrawn, with no playback.
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and confirms the new state in a toast.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each step.
            switch (this.getRepeatMode()) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
}
