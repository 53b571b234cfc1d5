/*
 * Shows one audio playlist in a RecyclerView above a bar of playback controls, and plays it
 * through a bound AudioService that it commands with intents and hears from through local
 * broadcasts. The playlist is either built straight from resource arrays or, when it can be
 * expanded, obtained from Audio629461_PlaylistManager through LOAD, EXPAND and SAVE intents whose
 * results come back as broadcasts. The `playlist` field is state shared by the service connection,
 * the receivers and the click handlers: each of them replaces it or syncs it with the service's
 * playlist, and most playback commands only act when both refer to the same playlist. onStart
 * binds the audio and cache services and registers three local receivers, and onStop saves,
 * unbinds and unregisters, so the two must stay paired. Context menus set tracks as ringtone,
 * notification or alarm sounds behind permission checks, share tracks, fetch track info in the
 * background for a dialog, and drive the download cache.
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

/**
 * Receives clicks from the control bar buttons and, through the two PlaylistAdapter listener
 * interfaces, row taps and row context menus; all of these end in the handlers further down.
 */
public class Audio629461 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so one reachability checker serves every instance; isParentReachable queries it with
     * the "material" key.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    /**
     * Toolbar primary color from onToolbarSwatchReady; it is also painted as the background of the
     * control bar.
     */
    private int toolbarColor;
	/**
	 * -1 means no app color has been resolved yet; onCreate then takes AppColors.getDefault, and
	 * the share handlers use AppColors.getName on it as fallback share text.
	 */
	int appColor = -1;
	
	/**
	 * Set when a refresh animation is asked for before the refresh menu item exists;
	 * onCreateOptionsMenu starts the animation once the item is found. It is saved in the instance
	 * state so a running refresh keeps animating after a rotation.
	 */
	private boolean startProgressWhenReady;
    /**
     * -1 means nothing pending. Otherwise they hold the context menu action (1 ringtone, 2
     * notification, 3 alarm) and the track index across permission dialogs and the settings
     * screen; the action also serves as the permission request code.
     */
    private int pendingPermissionType = -1, pendingPermissionIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton, pauseButton;
    private TextView trackTitleView, currentTimeView, totalTimeView;
    private SeekBar seekBar;
    /**
     * One Toast is reused, so a quick run of shuffle or repeat messages replaces the shown text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Mirrors the last text passed to setTrackTitle, even when no title view exists. Several
     * handlers compare it with the no_track string to decide whether to blank the title, and it is
     * kept in the instance state.
     */
    private String statusText;

    /**
     * Playlist shown in the list. It may be the same object the service holds after the connection
     * adopts the service's copy, so changes to it can reach the service directly.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private ServiceHolder pendingLoader;
    /**
     * Null when the menu has no refresh item or has not been created yet; startRefreshAnimation
     * and stopRefreshAnimation check it before expanding or collapsing the action view.
     */
    private MenuItem refreshItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true when the playlist can
     * be expanded.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist comes from the playlist manager and its saved file rather than
     * straight from the resource arrays; onRestart and onStop act only in that case.
     */
    private boolean playlistExpandable;
    /**
     * These initial values are replaced by applyToolbarColor during onCreate; the icons and text
     * of the control bar are tinted with them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once the connection
     * arrives; onStart binds only when both are false and onStop clears both, so a bind already in
     * progress is not repeated.
     */
    private boolean serviceBound = false, serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * These flags gate both the entries that onCreateItemContextMenu adds and the handling in
     * onContextItemSelected.
     */
    private boolean showRingtoneMenu = true,
            showNotificationMenu = true, showAlarmMenu = true,
            showShareMenu = true, showShareAction = true;
    /**
     * Background pass over the cache entries, started by the cache connection and cancelled in
     * onStop.
     */
    private Audio629461.CacheSyncTask cacheTask;
    private AudioCacheService cacheService;
    /**
     * When true, the first track starts once the service and playlist are both ready; onCreate
     * clears it, and the connection and refreshList clear it after starting playback.
     */
    private boolean cacheServiceBound, autoStartPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;

    // Track info dialog state
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog; onSaveInstanceState captures it and onPrepareDialog
     * scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * Text fields of the track info dialog. They are written when a fetch completes, saved and
     * restored with the instance state, and read by onPrepareDialog to fill or hide each section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. When it is not null it is saved as a parcelable, and
     * onCreate then forces a playlist reload.
     */
    AudioItem pendingTrack;
    /**
     * Running fetch task; the progress dialog's cancel, onDestroy and each completion path clear
     * it.
     */
    TrackInfoTask pendingTask;
    /**
     * Url of the last stream whose info fetch failed with code -1 or -3; isDifferentFromLast uses
     * it to skip a second fetch of the same url. It is volatile because the loader's error
     * callback writes it and the UI thread reads it.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is on screen; OK and cancel clear it, and onCreate restores it.
     */
    boolean showingTrackInfo;

    // Toggles the current time text while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // Each tick shows the time when blinkVisible is true and hides it otherwise, then
            // flips the flag. Since the flag starts false, the first tick hides the time, the
            // second shows it, and so on.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starting false makes the first blink tick hide the current time.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is built on the UI thread, so the runnables that background
     * callbacks post to it run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index to start once the service and playlist are ready; -1 means none. Only a first
     * creation reads it from the "AutoPlayTrack" extra, so a rotation does not restart playback.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. It syncs this activity's playlist with the one the service holds
     * and then runs any pending auto play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service, read here through serviceRef.get();
            // the null checks below cover a reference that yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The controls are brought in line with the service before the playlist sync, so the
            // seek bar, times and buttons are correct even if no sync happens.
            updatePlaybackUi();
            // A paused track of this playlist makes the current time blink, the same as a Paused
            // state broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Keep the playlist used by the service and the playlist
            // loaded in this activity in sync.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has a playlist with tracks: when it is this one, the activity adopts
                // the service's instance so the current index and state match; when it is another
                // one, both stay as they are and the service keeps playing its own.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // A zero start index and auto play turned off keep the service from
                        // starting on its own after it receives the playlist.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service has no playlist or an empty one, so it is given this activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Should we auto play a track?
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                }
                else if (autoStartPending) {
                    // Auto play track 1
                    playTrack(0);
                    autoStartPending = false;
                }
            }

            // The icons are read again after the sync, since the mode getters fall back to the
            // playlist or the service when no saved mode can be read.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder shape as the audio service; the reference read here is used without a
            // null check.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The shared cache file is selected first, then mergeAndDelete is called with this
            // activity's own cache file name, and only after both does the sync task run over the
            // cache entries.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio629461_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reads the activity through this field rather than a constructor argument,
            // so it must be set before execute starts doInBackground.
            cacheTask.activity = Audio629461.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // pendingLoader is only ever cleared here.
            pendingLoader = null;
        }
    };
    /**
     * Polls the service position once a second while it plays. It reposts itself only while
     * isPlaying is true, so a pause or stop ends the polling until updatePlaybackUi posts it
     * again.
     */
    private Runnable progressUpdater = new Runnable () {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    // A position of -1 is still passed to the seek bar, but the time text shows
                    // "0:00" in place of a formatted -1.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormat.format(seekPos));
                    }
                    else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Registered in onStart for the ringtone-set and error actions of SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.solretia.son.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.solretia.son.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the results of the LOAD and EXPAND requests. Loaded and expanded playlists replace
     * the current one while keeping the current repeat and shuffle modes, a failed load starts an
     * expand, and an expand error stops the refresh animation. PLAYLIST_SAVED, also in the filter,
     * matches no branch.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solretia.son.Audio629461.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Only hand the playlist to the service if it isn't playing a different one
                boolean playNewFiles = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read before the swap because the getters can fall back to the
                // current playlist's fields.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio629461_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Moves the new playlist's current index and playback state to what the
                    // service is playing, and hands it to the service when it is the same
                    // playlist.
                    syncWithServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded playlist is written back through the manager; the expanded branch
                    // below does not save, since expandPlaylist already asks the manager to save
                    // after expanding.
                    savePlaylist();

                    if (playNewFiles) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    // if state is paused, set up blinker for current track info
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.solretia.son.Audio629461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Nothing saved to load from, so build the playlist instead
                expandPlaylist();
            }
            else if ("com.solretia.son.Audio629461.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same check as in the loaded branch, made before the new playlist replaces the
                // old one.
                boolean playNewFiles = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Capture current settings, and make sure the new playlist uses them
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio629461_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playNewFiles) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
				
                // Runs even when the manager has no current playlist, so the animation never keeps
                // running after an expand result.
                stopRefreshAnimation();
            }
            else if ("com.solretia.son.Audio629461.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Enum.valueOf throws on a status string that names no PlaylistStatus constant; a
                // missing extra is skipped by the null check.
                String statusCode = intent.getStringExtra("com.solretia.son.PlaylistManager.extra.STATUS");
                if (statusCode != null) {

                    // Handle the error
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns service broadcasts into UI updates. Every broadcast is dropped unless the service
     * plays this activity's playlist, so another playlist's playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist() == false) {
                return;
            }

            if ("com.solretia.son.broadcast.STATE_CHANGED".equals(action)) {
                String stateCode = intent.getStringExtra("com.solretia.son.extra.STATE");
                intent.getIntExtra("com.solretia.son.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws when the state extra is missing or names no PlaybackState
                // constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateCode);
                switch (state) {
                    // While preparing, the buttons already show the playing layout, and the seek
                    // bar and time restart from zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideTrackTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // seekBar is nulled in onStop, so it is looked up again here before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        hideTrackTitleBlink();

                        // Clear the track title unless it shows "no track"
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing re-runs the full UI update, which also sets the seek bar maximum
                        // and starts the progress poller.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        hideTrackTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // A pause starts the blinking current time, which hideTrackTitleBlink
                        // stops on the next Preparing, Stopped or Playing state.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Refresh the list so the current track highlight follows the state change
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Redraws every row so the highlighted and playing track follows the new state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.solretia.son.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra moves the seek bar to zero.
                    int position = intent.getIntExtra("com.solretia.son.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.solretia.son.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.solretia.son.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track string instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    // While stopped, blank the title unless it shows "no track"
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.solretia.son.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.solretia.son.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title; a missing message leaves the
                // title as it is.
                String message = intent.getStringExtra("com.solretia.son.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
     * -1 marks a missing primary color, in which case the control bar keeps its background. The
     * accent color is passed on even when it is -1, since applyToolbarColor then falls back to the
     * theme.
     */
    @Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        this.applyToolbarColor(accentColor);
    }

    /**
     * Resolves the active color from the accent, or from the toolbar theme when the accent is -1,
     * derives the inactive color from it, and tints every control. The shuffle and repeat
     * indicators get the inactive color here, and updateShuffleIcon and updateRepeatIcon later
     * choose per mode.
     */
    private void applyToolbarColor(int accentColor) {
        if (accentColor == -1) {
            int attrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                this.activeColor = ThemeUtils.getActiveColor(ThemeUtils.resolveStyle(this, attrId));
            }
        }
        else {
            this.activeColor = accentColor;
        }

        // The inactive color starts equal to the active one, so without a toolbar theme attribute
        // both colors are the same.
        this.inactiveColor = this.activeColor;
        int attrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveStyle(this, attrId), this.activeColor);
        }

        ImageView playPauseView = (ImageView)findViewById(R.id.play);
        if (playPauseView != null) {
            playPauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        playPauseView = (ImageView)findViewById(R.id.pause);
        if (playPauseView != null) {
            playPauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.activeColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.activeColor);
        }

        ImageView controlView = (ImageView)findViewById(R.id.prev);
        if (controlView != null) {
            controlView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        controlView = (ImageView)findViewById(R.id.next);
        if (controlView != null) {
            controlView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Change the color of the playback time text
        TextView playbackTimeView = (TextView)findViewById(R.id.time_total);
        if (playbackTimeView != null) {
            playbackTimeView.setTextColor(this.activeColor);
        }
    }

    /**
     * Builds the lowercase event name, "audio_event".
     */
    private static String getEventName() {
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio629461_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Passes this activity and the "material" key to the shared checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the screen and finds where the playlist comes from. It inflates the control bar,
     * wires the buttons, restores the dialog and menu state after a configuration change, then
     * either waits for a busy playlist manager, asks it to load the saved playlist, or builds the
     * playlist from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get local broadcast manager so we can receive service broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio629461_activity_title);

        // Turn on music controls
        ViewStub audioPanel = (ViewStub)findViewById(R.id.music_controls);
        // The stub is optional in the layout, so every control below is looked up with a null
        // check.
        if (audioPanel != null) {

            // Show the music controls at the bottom of the screen
            audioPanel.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared by the inflated layout's root instead of giving it the
            // stub's id.
            audioPanel.setInflatedId(ViewStub.NO_ID);
            View inflated = audioPanel.inflate();
            if (inflated == null) {
                audioPanel.setVisibility(View.GONE);
            }
        }

        // Set up play and pause buttons. The app should not
        // depend on the music controls to be present.
        if (playButton == null) {
            // The field is null on a fresh instance; a value already set is reused.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
		
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

		        // Set up the recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip measuring itself again when only the items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the color has not been resolved yet.
        if (appColor == -1) {
            appColor = AppColors.getDefault(this);
        }
		
        // Redisplay a track information dialog, if one was
        // being displayed prior to a configuration change
        boolean gettingTrackInfo = false;
        // The keys must match those written in onSaveInstanceState, "LastBad7Html" included.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running before the restart counts as getting track info and forces
            // a reload below.
            gettingTrackInfo = pendingTrack != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title shown before the restart is put back at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If here for the first time, see if we should automatically
        // start playing.
        Intent intent = getIntent();
        // Only a first creation reads the auto play extra, so a rotation does not restart a track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoStartPending = false;

        // When the manager is already loading or expanding, no second request is sent; its
        // broadcast delivers the playlist.
        if (Audio629461_PlaylistManager.isLoadingOrExpanding(this) == false) {

            // If the playlist can be expanded, load it from the saved file.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio629461_track_types, R.array.Audio629461_track_files);
            if (playlistExpandable) {

                // The loader broadcasts the playlist once it has loaded. Force a reload
                // if track info is being shown or obtained.
                needRefreshAction = true;
                // A max age of 0 forces a reload; otherwise a saved file up to 86,400,000 ms (24
                // hours) old is accepted.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 86400000L);
            }
            else {

                // Build the playlist from the compiled track arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same key is used in expandPlaylist, so both paths build the same playlist
                // identity.
                expander.key = "Audio629461/playlist_1075169_794668_629461";
				Playlist.PlaylistExpander tracks = expander.withResources(this,
								R.array.Audio629461_track_files, R.array.Audio629461_track_titles,
								R.array.Audio629461_track_descriptions, R.array.Audio629461_track_types);
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				// The owner class name ties the playlist to this activity.
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
                // Installs the adapter with the new playlist and restores the saved scroll
                // position.
                refreshList();

            }

        }
        else {

            // The playlist manager will broadcast the playlist when it is ready
            if (savedInstanceState == null) {
				// Only a fresh start computes these here; after a restart the values restored from
				// the bundle are kept.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio629461_track_types,
                        R.array.Audio629461_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expand in progress gets the refresh animation; if the menu does not exist yet the
            // animation is deferred through startProgressWhenReady.
            if (Audio629461_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
            }
        }

        // Make sure hardware volume buttons change music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The content ad goes into contentAdLayout; onDelayedAdLoad repeats this call.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation is recorded when the screen is created.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
		
		// Theme colors are used until onToolbarSwatchReady supplies accent colors.
		this.applyToolbarColor(-1);
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the menu from audio_list_options_menu, shows share as a toolbar action when
     * showShareAction is set, and keeps the refresh item only when the playlist can be expanded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share item as an action instead of in the dropdown
        if (showShareAction) {
            // The share item moves out of the overflow and gets the share icon.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // The item is kept in refreshItem so later refresh animations can expand or collapse
            // its action view.
            refreshItem = menu.findItem(R.id.refresh);
			
            // A refresh that started before the menu existed begins animating now.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Returns null only when getPrefs returns null; otherwise a missing entry yields OFF.
     * Enum.valueOf throws when the stored name matches no RepeatMode constant.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {

        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String savedMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(savedMode);
        }

        return repeatMode;
    }

    /**
     * Returns null only when getPrefs returns null; a missing entry yields SEQUENTIAL, and an
     * unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String savedMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        return shuffleMode;
    }

    /**
     * The saved value wins. The playlist, the service and then OFF are used only when
     * loadSavedRepeatMode returns null, which happens only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {

        // Give precedence to the saved value
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the saved mode first, then the playlist, the service and
     * finally SEQUENTIAL when no preferences can be read.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        // Give precedence to the saved value
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * The fixed file name keeps the modes across instances and apart from the activity-private
     * file that getPreferences uses for the scroll position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.solretia.son.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Reads the index that saveScrollPosition stores in the activity's own preferences and scrolls
     * to it; with no saved value it scrolls to the first row.
     */
    private void restoreScrollPosition() {

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {

            // Restore the track index
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, the playlist's playback state and its current track.
     * commit writes synchronously, so the values are on disk before onPause returns or an expand
     * starts.
     */
    private void saveScrollPosition() {

        if (layoutManager != null) {

            // Fall back to the first item if no item is completely visible
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, for example with a single row taller than the screen,
            // row 0 is saved.
            if (listIndex == RecyclerView.NO_POSITION) {
            	listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putInt("listIndex", listIndex);

                    // Save the player state and current track as well
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // Commit the preferences
                    editor.commit();
                }
            }
        }
    }

    /**
     * Handles the options menu; any item this method does not mark as handled is also passed to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean isHandled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before the expand, so refreshList can restore it
                // when the expanded playlist arrives.
                saveScrollPosition();
				expandPlaylist();

                isHandled = true;
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;
            // Builds the share text from what the service plays, else from the track selected in
            // this playlist, else from the app's name. Example: the title "Song" with the url "u"
            // gives the listening_to string for "Song" followed by " u".
            case R.id.share:

                String shareText = "";
                String trackTitle;

                // If playing, then send the currently playing track
                if (audioService != null && audioService.hasTrack()) {
                    trackTitle = audioService.getNowPlayingText();
                    // An empty title or the no_track text is left out, so only the url may be
                    // shared.
                    if (trackTitle != null && trackTitle.length() > 0 && trackTitle.equals(getString(R.string.no_track)) == false) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentTrack.uri;
                    }
                }
                // Not playing, so check if we've selected a specific track
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(currentTrack);
                }

                // Nothing to share, so the app's name is put into the listening_to string instead.
                if (shareText.length() == 0) {
                    trackTitle = AppColors.getName(this, appColor);
                    shareText = getString(R.string.listening_to, trackTitle);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(sendIntent);

                isHandled = true;
                break;
            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:

                if (playlist != null) {
                    // Repeat changes are only handled when a playlist is loaded.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_all:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    isHandled = true;
                }
                break;
            case R.id.stop:

                // The stop request goes through startService with the service's stop action, so
                // the service handles it like any other command.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                isHandled = true;
                break;
            case R.id.goto_current_track:
                // This item always answers with a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                isHandled = true;
                break;
        }

        return isHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the local playlist, then to the service's playlist so next and prev
     * follow it, updates the icon, saves the choice and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastDescription) {

        // Shuffle our local playlist copy
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffling happens at once, so the order the list shows matches the new mode.
                playlist.shuffle();
            }
        }

        // Also must set it in the music service playlist so next and prev
        // properly change playlist mode
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // When the service holds the same instance as `playlist`, it is already
                    // shuffled and has the same order, so it is not shuffled a second time.
                    if (servicePlaylist.hasSameOrder(playlist) == false) {
                        servicePlaylist.shuffle();
                    }
                }
                else {

                    // shuffle the music service playlist
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Save the preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved under the key loadSavedShuffleMode reads, so the choice wins over playlist
                // and service modes from then on.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastDescription != null && toastDescription.length() > 0) {
            showToast(toastDescription);
        }
    }

    /**
     * Sets the mode on the service and the local playlist, updates the icon, saves it under the
     * key loadSavedRepeatMode reads, and shows an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastDescription) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Save the preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastDescription != null && toastDescription.length() > 0) {
            showToast(toastDescription);
        }
    }

    /**
     * Checks the submenu entry that matches each current mode, as the getters report it, every
     * time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Highlight the checked menu item
        MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
        if (parentItem != null) {
            SubMenu subMenu = parentItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                MenuItem menuItem = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        parentItem = menu.findItem(R.id.repeat_mode);
        if (parentItem != null) {
            SubMenu subMenu = parentItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The "off" entry is the default when no case matches.
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive color and SHUFFLE keeps the current
     * drawable in the active color; any other mode gets the inactive tint and skips the final
     * filter.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int whichColor = activeColor;

            boolean shuffleEnabled = true;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    whichColor = inactiveColor;
                    break;
                case SHUFFLE:
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    shuffleEnabled = false;
                    break;
            }

            if (shuffleEnabled) {
                indicator.setColorFilter(whichColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Picks the icon for the mode: OFF is drawn in the inactive color, ONE_TRACK uses the
     * repeat-one icon, and any mode not listed gets the inactive tint and skips the final filter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int which = activeColor;
            boolean repeatEnabled = true;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    which = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int tintColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(tintColor);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    repeatEnabled = false;
                    break;
            }

            if (repeatEnabled) {
                indicator.setColorFilter(which, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Expands the refresh action view at once when the item exists; otherwise it leaves
     * startProgressWhenReady set so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {

        // If the menu item isn't there yet, start once it is created
        startProgressWhenReady = true;
        if (refreshItem != null) {
            startProgressWhenReady = false;
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Also clears the deferred start, so a menu created later does not restart the animation.
     */
    private void stopRefreshAnimation() {

        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The view is looked up once and cached; onStop does not clear this cache.
     */
    private void setCurrentTimeText(String timeStr) {

        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    private void setTotalTimeText(String timeStr) {

        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * statusText is written before the view check, so the text is remembered for later comparisons
     * and for the instance state even without a title view.
     */
    private void setTrackTitle(String titleStr) {

        statusText = titleStr;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleStr);
        }
    }

    /**
     * Looks the seek bar up again and syncs all controls with the service. When the service plays
     * this playlist it sets the range, position, times and title, starts polling and installs the
     * seek listener; otherwise it clears the controls to the no_track state.
     */
    private void updatePlaybackUi() {

        // Hook up the UI into the service
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {

                    // The maximum is the duration, so progress values are positions in the
                    // service's units.
                    seekBar.setMax(audioService.getDuration());

                    // Update the track title if nothing is shown yet
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // The service's text replaces the title only when none has been shown or
                        // it is the no_track string.
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    // Update the current time
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        String timeStr = TimeFormat.format(seekPos);
                        setCurrentTimeText(timeStr);
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Update the total time
                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00".
                    String timeStr = (duration != -1 ? TimeFormat.format(duration) : "0:00");
                    setTotalTimeText(timeStr);

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second poller, which stops itself when playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {

                    seekBar.setProgress(0);
                }

                // Listen for the user clicking on the seek bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; the progress values set by code also fire this
                        // callback and are ignored here.
                        if (fromUser == false || audioService == null) {
                            return;
                        }

                        // Only seek if the service is playing this playlist
                        if (isPlayingCurrentPlaylist() == true) {
                            audioService.seekTo(progress);
                        }

                        // The time text follows the drag even when the service is on another
                        // playlist.
                        String timeStr = TimeFormat.format(progress);
                        setCurrentTimeText(timeStr);
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Called after the listener is set, so the buttons reflect the service's current
                // playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {

                // Nothing of this playlist is playing, so the seek bar is disabled and reset, the
                // blinking stops and every row is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideTrackTitleBlink();

                // Update the highlighted track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Empty or null messages are ignored; the single Toast is created lazily and its text
     * replaced.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            int duration = Toast.LENGTH_SHORT;
            if (toast == null) {
                toast = Toast.makeText(this, "", duration);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the `which` argument; dismissing
     * the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Returns the listening_to string around a description of the track. Example: title "Song",
     * artist "A", no album, year "1999" and a url "u" give "Song (A, 1999) u". A track without a
     * title gives only its url, and a null track gives an empty description.
     */
    private String buildNowPlayingText(AudioItem track) {

        String trackTitle = "";
        if (track != null && track.title != null && track.title.length() > 0) {
            trackTitle = track.title;

            String artist = track.artist;
            String album = track.album;
            String year = track.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // The parentheses are added only when at least one of artist, album and year is
            // present, and commas go only between present parts.
            if (hasArtist || hasAlbum || hasYear) {
                trackTitle += " (";
                if (hasArtist) {
                    trackTitle += artist;
                    if (hasAlbum) {
                        trackTitle += ", " + album;
                    }
                    if (hasYear) {
                        trackTitle += ", " + year;
                    }
                } else {
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            trackTitle += year;
                        }
                    }
                }
                trackTitle += ")";
            }

            // The url is appended after a space when the track has one.
            if (track.hasUrl()) {
                if (trackTitle.length() > 0) {
                    trackTitle += " ";
                }
                trackTitle += track.uri;
            }
        }
        else if (track != null) {
            String trackUrl = track.uri;
            if (trackUrl != null && trackUrl.length() > 0) {
                trackTitle = track.uri;
            }
        }

        String titleText = getString(R.string.listening_to, trackTitle);
        return titleText;
    }

    /**
     * Asks the manager to load the playlist file. A file older than maxAgeMilliSecs is not
     * accepted, and the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {

        Intent playlistLoadIntent = new Intent("com.solretia.son.Audio629461.PlaylistManager.action.LOAD", null, this, Audio629461_PlaylistManager.class);
        playlistLoadIntent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", "Audio629461_playlist.json");
        playlistLoadIntent.putExtra("com.solretia.son.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(playlistLoadIntent);
    }

    /**
     * Puts a fresh playlist with the same key and the current modes in the manager through
     * setCurrentPlaylist, then sends the resource ids of the track arrays and the file name,
     * asking the manager to save after expanding. The result arrives as PLAYLIST_EXPANDED or
     * ERROR.
     */
    private void expandPlaylist() {

        // Hand the current playlist settings to the playlist manager
        // before asking it to expand the playlist.
        Intent expandIntent = new Intent("com.solretia.son.Audio629461.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio629461_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio629461/playlist_1075169_794668_629461";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
		Audio629461_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.solretia.son.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629461_track_files);
		expandIntent.putExtra("com.solretia.son.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629461_track_titles);
		expandIntent.putExtra("com.solretia.son.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629461_track_descriptions);
		expandIntent.putExtra("com.solretia.son.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629461_track_types);
        expandIntent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", "Audio629461_playlist.json");
        expandIntent.putExtra("com.solretia.son.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The animation runs until the receiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status.
        startRefreshAnimation();
    }

    /**
     * The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent is
     * sent, so it is in place when the manager handles the request.
     */
    private void savePlaylist() {

        Intent saveIntent = new Intent("com.solretia.son.Audio629461.PlaylistManager.action.SAVE", null, this, Audio629461_PlaylistManager.class);
        saveIntent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", "Audio629461_playlist.json");
        Audio629461_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Installs the adapter on first use or swaps its playlist, restores the scroll position, then
     * runs any pending auto play once the service is bound.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio629461));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different playlist. Example: paused on this same
                // playlist, nothing starts.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The request is consumed even when it did not start playback.
                autoPlayTrack = -1;
            }
            else {
                // No track was requested and no auto start is pending, so nothing more to do.
                if (!autoStartPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoStartPending = false;
        }
    }

    /**
     * Writes the track info and menu state under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Support for track info dialog
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is shown; otherwise the last stored
        // value is written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // If refresh timer was running, want to resume it when config changes
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        // Support for refresh menu item when playlist can be expanded
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Keep the status text
        outState.putString("StatusText", statusText);
    }

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that a configuration change is retaining state; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The item id is the track index and the group id is the action, matching the ids
     * onCreateItemContextMenu passes to menu.add. Handled items return true; a service command
     * prepared in a case is sent after the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            Intent audioServiceIntent = null;
            boolean sendAudioServiceIntent = false;
            boolean isHandled = false;

            switch (item.getGroupId()) {
                case 1:

                    if (showRingtoneMenu) {
                        // Setting a sound needs the system settings write access first; once that
                        // is granted, the storage permission is checked in
                        // setTrackSoundWithPermission.
                        if (canWriteSettings()) {
                            setTrackSoundWithPermission(1, itemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    isHandled = true;
                    break;
                case 2:

                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            setTrackSoundWithPermission(2, itemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    isHandled = true;
                    break;
                case 3:

                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            setTrackSoundWithPermission(3, itemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    isHandled = true;
                    break;
                case 4:

                    if (showShareMenu) {
                        String shareText = "";
                        Intent sendIntent = null;
                        int stringId = -1;

                        if (playlist != null) {
                            // The track comes from the row's index, not from the current
                            // selection.
                            AudioItem currentTrack = playlist.getItem(itemIndex);
                            if (currentTrack != null) {
                                shareText = buildNowPlayingText(currentTrack);
                                // An empty text falls back to the app's name, as the options menu
                                // share does.
                                if (shareText.length() == 0) {
                                    String trackTitle = AppColors.getName(this, appColor);
                                    shareText = getString(R.string.listening_to, trackTitle);
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else stringId = R.string.error_could_not_get_selected_item;
                        }
                        else stringId = R.string.error_no_playlist;

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                        else Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                    }
                    isHandled = true;
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null) {
                            // The track info is fetched in the background while
                            // a progress dialog is shown.
                            pendingTrack = track;
                            // showDialog(3) shows the progress dialog, and its onPrepareDialog
                            // starts the background fetch for pendingTrack.
                            showDialog(3);
                        }
                    }
                    isHandled = true;
                    break;
                case 14:
                // Taps go through playTrack, which hands this playlist to the service and starts
                // the chosen track.
                case 15:// tap to play/stop
                    playTrack(itemIndex);
                    isHandled = true;
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:// pause
                    // Only act if our playlist matches the playlist in the service.
                    if (audioService != null && playlist!= null) {
                        // The pause is sent only when the service plays this playlist and the row
                        // is its current track.
                        boolean trackOkay = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        if (trackOkay) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            sendAudioServiceIntent = true;
                        }
                    }
                    isHandled = true;
                    break;
                case 17:// stop
                    if (audioService != null && playlist != null) {
                        boolean trackOkay = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        if (trackOkay) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            sendAudioServiceIntent = true;
                        }
                    }
                    isHandled = true;
                    break;
                case 18:// rewind to the start
                    if (audioService != null && playlist != null) {
                        boolean trackOkay = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        boolean needNotify = false;
                        // Seeks the playing track to 0 when it is the current one, and in every
                        // case resets the cached position stored for the item's key.
                        if (trackOkay) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            // Reset the cached playback position as well
                            if (cacheService != null) {
                                cacheService.setItemValue(playlist.getItemKey(itemIndex), 0);
                            }
                            needNotify = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemValue(playlist.getItemKey(itemIndex), 0);
                            needNotify = true;
                        }

                        if (needNotify) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    isHandled = true;
                    break;
                case 11:// download & play
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIndex);
                        // Only cacheable tracks that are not live streams are downloaded.
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            // A fresh request code per download keeps separate PendingIntents
                            // apart, since otherwise equal intents with the same code would share
                            // one PendingIntent.
                            int requestCode = IdGenerator.next();
                            Playlist p = playlist;
                            String t = track.title;

                            audioServiceIntent = new Intent("com.solretia.son.audio.action.PLAY", null, this, AudioService.class);
                            audioServiceIntent.putExtra("com.solretia.son.extra.TRACK_INDEX", itemIndex);
                            audioServiceIntent.putExtra("com.solretia.son.extra.PLAYER_TYPE", 0);

                            // The extras tell the service which playlist and track to play once
                            // the download ends, and which manager and load intent can bring that
                            // playlist back.
                            if (p != null) {
                                audioServiceIntent.putExtra("com.solretia.son.extra.PLAYLIST_ID", p.id);
                            }
                            audioServiceIntent.putExtra("com.solretia.son.extra.PLAYLIST_MANAGER_PREFIX", Audio629461_PlaylistManager.getActionPrefix());
                            if (t != null && t.isEmpty() == false) {
                                audioServiceIntent.putExtra("com.solretia.son.extra.TITLE", t);
                            }

                            Intent loadIntent = Audio629461_PlaylistManager.createLoadIntent(this, "Audio629461_playlist.json");
                            audioServiceIntent.putExtra("com.solretia.son.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent playIntent = PendingIntent.getService(this, requestCode, audioServiceIntent, 0);
                            // The PLAY intent now travels inside the PendingIntent, so it is
                            // nulled and not sent directly after the switch.
                            if (playIntent != null) {
                                audioServiceIntent = null;

                                // The bound cache service takes the request directly; otherwise a
                                // DOWNLOAD intent starts AudioCacheService with the same url and
                                // auto play intent.
                                if (cacheService != null) {
                                    cacheService.requestDownload(track.uri, false, true, playIntent);
                                }
                                else {
                                    Intent cacheIntent = new Intent("com.solretia.son.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.solretia.son.extra.FROM_URI", track.uri);
                                    cacheIntent.putExtra("com.solretia.son.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.solretia.son.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    isHandled = true;
                    break;
                case 12:// download
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            // Without a bound cache service the download is requested through an
                            // intent with auto play off.
                            if (cacheService != null) {
                                cacheService.download(track.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.solretia.son.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.solretia.son.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.solretia.son.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    isHandled = true;
                    break;
                case 13:// cancel download
                    // Cancelling needs a bound cache service; without one the request is dropped.
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    isHandled = true;
                    break;
                case 19:// delete download
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null) {
                            // Deletion goes to the bound cache service, or through a DELETE intent
                            // when it is not bound.
                            if (cacheService != null) {
                                cacheService.deleteCached(track.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.solretia.son.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.solretia.son.extra.FROM_URI", track.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    isHandled = true;
                    break;
            }

            if (isHandled) {
                // Only pause and stop set the flag, so only their prepared intents are sent from
                // here.
                if (sendAudioServiceIntent) {
                    startService(audioServiceIntent);
                }
                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    // Ends a track-info lookup: the task and track are cleared, so onSaveInstanceState no longer
    // saves a fetch in progress.
    void resetTrackInfo() {
        pendingTask = null;
        pendingTrack = null;
    }

    // Runs after the track fields are set: a newly shown info dialog starts at the top.
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    // Runs before the info dialog is shown. onPrepareDialog fills every view of it, so nothing is
    // left to do here.
    void prepareTrackInfoDialog() {
    }

    /**
     * Completes a stream info fetch. It clears the pending fetch, then on the UI thread removes
     * the progress dialog, fills the dialog fields and shows dialog 2. Artist, album and year are
     * set empty, which hides their sections.
     */
    void showTrackInfo(final AudioItem track, final ShoutcastInfo info) {

        // Let GC free worker thread immediately
        pendingTask = null;
        pendingTrack = null;

        // Update the display on the UI thread only.
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {

                    removeDialog(3);

                    String shoutcast = "";
                    // With metadata, the title gets two line breaks and the song title appended,
                    // and the stream text lists the online or offline status, listeners, peak,
                    // maximum and bitrate on separate lines.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = track.title;
                        String extraInfo = info.getSongTitle();
                        if (extraInfo.length() > 0) {
                            trackInfoTitle += separator + separator + info.getSongTitle();
                        }
                        // A status of 0 shows offline; any other value shows online.
                        shoutcast = (info.status != 0 ?
                                getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        shoutcast += separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcast += separator + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += separator + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += separator + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = track.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Show the track info dialog
                    showDialog(2);
                    isDifferentFromLast(track.uri);
                }
            });
        }        
    }

    /**
     * The layout set here provides the recycler, the control bar stub and the ad container that
     * onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stores the action and index first, since both the dialog callbacks and the granted branch
     * read them from the fields. Without the storage permission it asks for it, with the action as
     * request code; with it, it sets the sound at once.
     */
    private void setTrackSoundWithPermission(final int action, final int itemIndex) {

        pendingPermissionType = action;
        pendingPermissionIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio629461.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining clears the pending request, so a later result sets
                                // nothing.
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
            }
            else {

                // No explanation needed, can request permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        action);

            }
        }
        else {

            // 1 = ringtone, 2 = notification sound, 3 = alarm
            switch (pendingPermissionType) {
                case 1:
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * The request code is the pending action, so codes 1 to 3 map to the ringtone, notification
     * and alarm types. An empty grant array, which comes with a cancelled request, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every request code, the superclass's included.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Row taps play the tapped track; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {

        // Ignore invalid positions
        if (position < 0) {
            return;
        }

        playTrack(position);

        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu with group ids that onContextItemSelected maps to actions, and the row
     * position as item id. Track info is offered only when the row has a track, and the ringtone
     * entry only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist == null || playlist.isValidIndex(position) == false) {
            return;
        }

        AudioItem track = playlist.getItem(position);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (showRingtoneMenu && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationMenu) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmMenu) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareMenu) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Selects the track in the playlist, hands the playlist to the service and sends PLAY for the
     * position. The track comes from the adapter, and without a track or a service nothing is
     * sent.
     */
    private void playTrack(int position) {

        // Select the track
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem track = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(position);
        }

        if (track != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.solretia.son.extra.TRACK_INDEX", position);

            startService(playIntent);

            // Nulling the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // Without a bound service the play intent is also used to bind, and the connection
            // then refreshes the UI.
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Starts SetRingtoneService for the track at the position, with the playlist folder and the
     * sound type. It refuses without mounted external storage, for live streams, for a missing
     * playlist or track, and for ringtones on devices without telephony, each with a toast.
     */
    private void setRingtone(int position, int ringtoneType) {
        int errorStringId = -1;
        if (isExternalStorageMounted()) {//if storage is mounted
            if (playlist != null) {
                // An invalid position yields no track and the "could not get selected item"
                // message.
                AudioItem track = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (track != null) {//if a track is selected
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // The service receives the track, its asset folder and the RingtoneManager
                        // type.
                        Intent alarmIntent = new Intent(this, SetRingtoneService.class);
                        alarmIntent.putExtra("com.solretia.son.SetRingtoneService.AUDIO_ITEM", track);
                        alarmIntent.putExtra("com.solretia.son.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        alarmIntent.putExtra("com.solretia.son.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(alarmIntent);
                    }
                    else errorStringId = R.string.unable_to_set_ringtone_on_wifi;
                }
                else errorStringId = R.string.error_could_not_get_selected_item;
            }
            else errorStringId = R.string.error_no_playlist;
        }
        else Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

        if (errorStringId != -1) {
            Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles the control bar buttons. Play, pause and stop talk to the service whenever it is
     * bound, while prev and next move the service only when it plays this playlist and otherwise
     * move the local selection.
     */
    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }

        String eventName;
        String activityTitle;
        Intent audioIntent = null;

        switch (v.getId()) {
            case R.id.play:

                // The service gets this playlist and starts at the playlist's current index, or 0
                // without a playlist.
                if (audioService != null) {

                    // Make this the playlist associated with the playing media
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Use the playlist's current position
                    int trackPos = (playlist != null ? playlist.getCurrentIndex() : 0);
                    audioIntent.putExtra("com.solretia.son.extra.TRACK_INDEX", trackPos);
                    audioIntent.putExtra("com.solretia.son.extra.PLAYER_TYPE", 0);

                    startService(audioIntent);
                    eventName = getEventName();
                    activityTitle = getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:

                if (audioService != null) {
                    audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                break;
            case R.id.stop:

                if (audioService != null) {
                    audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                break;
            case R.id.prev:

                // When the service plays this playlist, the previous-track command goes to the
                // service; otherwise only the selection in the list moves back.
                if (isPlayingCurrentPlaylist()) {
                    audioIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    int errorStringId = R.string.error_no_playlist;
                    Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:

                if (isPlayingCurrentPlaylist()) {
                    audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                else if (playlist != null) {
                    // A MANUAL advance moves the local selection, and the rows are redrawn to show
                    // it.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    int errorStringId = R.string.error_no_playlist;
                    Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:

                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast for each step.
            case R.id.indicator_repeat:

                // Cycle through the repeat modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names for error messages; any other
     * type throws.
     */
    private String getSoundTypeName(int ringtoneType) {

        String moduleName = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                moduleName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                moduleName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                moduleName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return moduleName;
    }

    /**
     * Before API 23 the permission is granted at install, so true is returned; from API 23 the
     * user grant is checked with Settings.System.canWrite.
     */
    private boolean canWriteSettings() {

        // WRITE_SETTINGS must be granted by the user from API-23 on
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as telephony; otherwise the phone type must not be
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the fully mounted state counts; a read-only mount does not.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True only when the service and the activity hold the same playlist, as isSamePlaylist
     * decides.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCachedFileAvailable(String cacheId) {
        // False without a bound cache service or with an empty id. Otherwise the file must exist
        // at getItemPath.
        return cacheService != null && cacheId != null && cacheId.length() > 0
                && new File(cacheService.getItemPath(cacheId)).exists();
    }

    /**
     * Stores the pending action and index, then explains the need and on OK opens the system write
     * settings screen for this package with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettingsPermission(final int action, final int itemIndex) {

        pendingPermissionType = action;
        pendingPermissionIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.solretia.son"));
                        // Code 50 is the value onActivityResult checks.
                        startActivityForResult(writeSettingsIntent, 50);
                        break;

                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    /**
     * The settings screen gives no usable result code, so canWriteSettings is checked again. When
     * access was granted, the stored request continues to the storage permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 50:// returned from the write settings screen
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                        setTrackSoundWithPermission(pendingPermissionType, pendingPermissionIndex);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stops the blinker and makes the time visible again, so it is never left hidden halfway
     * through a blink.
     */
    private void hideTrackTitleBlink() {

        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Aligns the given playlist with the one the service holds. For the same playlist it moves the
     * current index to the track the service plays and copies the playback state, then hands the
     * playlist to the service. A different playlist returns early and the service keeps its own.
     */
    private void syncWithServicePlaylist(Playlist playlist) {

        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // isEqualTo compares with the field while the rest uses the parameter; the callers
                // pass the field, so both are the same playlist.
                if (servicePlaylist.isEqualTo(this.playlist) == false) {
                    if (servicePlaylist.isSamePlaylist(playlist) == false) {
                        return;
                    }

                    // Sync the track index with what the service is playing
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 3 but its item differs from the item it
                    // plays, so the playing item is looked up in this playlist, first as an item
                    // and then by url. With no playing item the index becomes -1.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {

                        // Find the same track in this playlist, falling back to its url
                        AudioItem servicePlaylistTrack = audioService.getCurrentItem();
                        if (servicePlaylistTrack != null) {
                            trackIndex = playlist.indexOf(servicePlaylistTrack);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUrl(servicePlaylistTrack.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index that is not found, or is invalid, leaves the current selection
                    // unchanged.
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }

                // Sync the player state
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Shows pause only when the service plays this playlist and isPlaying is true, and play in
     * every other case, so exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean isPlayingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();

        // The play button is only visible while the selected playlist track
        // is not playing.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the managed dialogs: 2 for track info, 3 for the fetch progress. The activity caches
     * each managed dialog until removeDialog, which is why the fetch paths remove dialog 3 before
     * showing it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {
            case 2:// track info
            {
                // Inflate the dialog layout
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later restart does not
                                // show the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3:// fetching track info
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and forgets its track;
                // the dialog is removed only when a task was running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        // Cancel the async task doing the fetching
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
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

    /**
     * Runs on every showDialog. For dialog 2 it fills the info view and hides each section whose
     * text is empty; for dialog 3 it starts the background fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                // An empty or null title shows the track_has_no_title string.
                String title = (trackInfoTitle == null || trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle;
                titleView.setText(title);
            }

            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, rule and text are shown or hidden together.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistView != null) {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
            }

            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumView != null) {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumView != null) {
                    albumView.setVisibility(View.GONE);
                }
            }

            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearView != null) {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.GONE);
                }
            }

            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionView != null) {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);

                    // Restore the scroll position once the view is laid out
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {

                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (descriptionView != null) {
                    descriptionView.setVisibility(View.GONE);
                }
            }

        }
        else if (id == 3) {

            // Fetch the track information in the background
            if (pendingTrack != null) {

                // Live streams are queried for their shoutcast metadata
                final AudioItem track = pendingTrack;
                // A live stream whose url failed last time is not fetched again; the dialog shows
                // its title and description without stream info.
                if (track.type.isLiveStream()) {
                    if (isDifferentFromLast(track.uri)) {
                        // We'll need the track info when the async fetch completes
                        pendingTrack = track;

                        StreamInfoLoader.FetchListener callback = new StreamInfoLoader.FetchListener() {
                            @Override
                            public final void onInfoLoaded(final ShoutcastInfo info) {
                                showTrackInfo(track, info);
                            }

                            @Override
                            public final void onError(String url, int code) {
                                // Only codes -3 and -1 mark the url, so the next lookup of it is
                                // skipped; other errors may pass.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        };

                        // The loader is kept as pendingTask so cancel and onDestroy can stop it;
                        // the url is passed to execute.
                        StreamInfoLoader streamInfo = new StreamInfoLoader(callback);
                        pendingTask = streamInfo;
                        streamInfo.execute(track.uri);
                    }
                    else {

                        // Show the track info without shoutcast metadata
                        showTrackInfo(track, ShoutcastInfo.empty());
                    }
                }
                else {

                    // We'll need the track info when the async fetch completes
                    pendingTrack = track;

                    // Receives the tag data of a file track. It clears the pending fetch and then
                    // fills the dialog on the UI thread through the handler.
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(final TrackInfo info) {
                            pendingTask = null;
                            pendingTrack = null;

                            // Update the display on the UI thread only.
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {

                                        removeDialog(3);

                                        // The title comes from the track and the tags fill artist,
                                        // album and year. A null info leaves them null, so their
                                        // sections are hidden.
                                        trackInfoTitle = track.title;
                                        trackInfoArtist = info != null ? info.artist : null;
                                        trackInfoAlbum = info != null ? info.album : null;
                                        trackInfoYear = info != null ? info.year : null;
                                        trackInfoShoutcast = null;
                                        trackInfoDescription = track.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Asset tracks are read through a file descriptor
                    if (track.isAsset()) {
                        // Asset tracks are read from the app's assets through a file descriptor.
                        AssetMetadataTask asset = new AssetMetadataTask(callback);
                        pendingTask = asset;
                        try {

                            // Here the url is a file name
                            String fileName = track.uri;
                            // Example: folder "music" with the url "a.mp3" opens "music/a.mp3";
                            // with no folder or an empty folder the url is used as it stands.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && "".equals(folder) == false) {
                                fileName = folder + "/" + fileName;
                            }

                            // openFd throws an IOException for a missing asset, handled below.
                            AssetFileDescriptor fd = getAssets().openFd(fileName);

                            // Get metadata from the file on a background thread
                            asset.execute(fd);
                        }
                        catch (IOException e) {
                            // On failure the dialog still appears, built by showTrackInfo with no
                            // stream info.
                            e.printStackTrace();

                            pendingTask = null;
                            pendingTrack = null;

                            // Switch to the UI thread.
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        showTrackInfo(track, null);
                                    }
                                });
                            }
                        }
                    }
                    else {

                        // Get metadata from the url on a background thread.
                        UrlMetadataTask urlMetadata = new UrlMetadataTask(callback);
                        // Other tracks have their metadata read from the url by a background task.
                        pendingTask = urlMetadata;
                        urlMetadata.execute(track.uri);
                    }
                }
            }
            else {

                // Switch to the UI thread.
                if (handler != null) {
                    // No pending track, so the fetch ends with a failure toast on the UI thread.
                    handler.post(new Runnable() {

                        @Override
                        public final void run() {
                            pendingTask = null;

                            String errorText = getString(R.string.getting_track_info_failed);
                            Toast.makeText(Audio629461.this, errorText, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * True for a non-null url other than the last failed one.
     */
    private boolean isDifferentFromLast(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Cancels any running fetch before teardown and stops the blinker so it no longer touches the
     * views.
     */
    @Override
    public void onDestroy() {

        // Cancel the background task so it won't touch a destroyed activity
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;

        // Clear the audio service reference
        audioService = null;
        
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Brings back an expandable playlist when the activity returns: an EXPANDED status expands
     * again, and SAVED reloads a file up to 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio629461_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * The scroll position is saved here, so every path that leaves the screen keeps the place in
     * the list.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();

        retainingConfig = false;

    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds the audio and cache services and registers the three local receivers, each only if not
     * already done, then syncs the controls. onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Start the music service and bind to it
        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.solretia.son.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same guard, so it is bound and unbound together
            // with the audio service.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up local broadcast receivers
        if (audioServiceReceiver == null) {
            // The categories and actions must match what the service broadcasts for this receiver
            // to hear it.
            IntentFilter playbackState = new IntentFilter("com.solretia.son.broadcast.STATE_CHANGED");
            playbackState.addAction("com.solretia.son.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackState.addAction("com.solretia.son.broadcast.POSITION_CHANGED");
            playbackState.addAction("com.solretia.son.broadcast.TRACK_CHANGED");
            playbackState.addAction("com.solretia.son.broadcast.ERROR");
            playbackState.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, playbackState);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.solretia.son.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.solretia.son.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            // PLAYLIST_SAVED is part of the filter as well.
            IntentFilter playlistFilter = new IntentFilter("com.solretia.son.Audio629461.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.solretia.son.Audio629461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.solretia.son.Audio629461.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.solretia.son.Audio629461.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.solretia.son.Audio629461.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Make sure playlist and seek bar and time text view are synchronized
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache sync, unbinds both services and unregisters all receivers. It also drops cached
     * views so the next onStart looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is already saving or expanding it
        if (playlistExpandable && !Audio629461_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel cache sync async task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when bound or binding. Both flags are cleared, so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            // Both connections are unbound together, matching the paired bind in onStart.
            unbindService(serviceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // A refresh still running when the activity stops no longer animates.
        stopRefreshAnimation();
    }

    // Brings the cache state of the playlist tracks up to date
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services the background pass reads; it must be set before
         * execute. The task rechecks the cache entries of every track against the files on disk
         * and against playback, and reports whether anything changed.
         */
        Audio629461 activity;

        /**
         * Runs off the UI thread. With a bound audio service it also marks the playing track's
         * cache state; without one it only checks pinned and downloaded entries against their
         * files.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean storageAvailable = ConnectivityUtils.isAvailable();
                boolean networkAvailable = ConnectivityUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Outside the current playlist the tracks are compared with an empty item.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks cancellation on each track, so onStop ends it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrentTrack = track.isSameTrack(currentItem);
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A pinned entry loses its flag when the check fails or its file
                                // is missing.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading when networkAvailable is true
                                // and the track is cacheable and not a live stream.
                                if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.cacheService.download(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    // A PLAYING or STREAMING mark on a track that is not playing
                                    // now is turned into STOPPED.
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing track becomes STREAMING or PLAYING, or PAUSED when
                            // paused; when neither, its status is left as it is.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the pinned and downloaded checks run, and each
                    // entry examined counts as a change.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The result is boxed as an Object for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread after the pass; the rows are redrawn only when something changed
         * and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
