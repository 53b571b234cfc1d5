/*
 * Drives an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and sends play, pause, stop and skip requests to a bound AudioService
 * as action intents. The playlist, audioService and cacheService fields are shared by all
 * handlers; onStart binds both services and registers three local broadcast receivers, and onStop
 * undoes this. Playlist manager broadcasts replace the playlist, service broadcasts refresh the
 * title, seek bar and buttons, and a background task reconciles per-track cache states. Row
 * context menus open track info, share, manage caching, or set a track as a phone sound.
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

public class Audio629459 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, View.OnClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids for showDialog; onCreateDialog builds and onPrepareDialog fills the dialog for
     * each id, and any other id falls through to the superclass.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS_SPINNER = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue a
     * pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * 24 * 60 * 60 * 1000 = 86400000 ms, sent to the playlist manager as the MAX_AGE_MILLISECS
     * extra for a normal load.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

    private static boolean ready = true;

    /**
     * Static, so every instance of this screen asks the same helper; isParentReachable passes it
     * the "material" key.
     */
    private static AndromoActivity.ParentReachability sHelper = new AndromoActivity.ParentReachability();

    /**
     * -1 means unset; onCreate replaces it with AppColors.getDefault, and both share paths pass it
     * to AppColors.getName for their fallback text.
     */
    int themeColor = -1;
    private int toolbarColor;
    private String trackTitle;
    private LocalBroadcastManager broadcastManager;
    /**
     * Menu type (1 ringtone, 2 notification, 3 alarm) and row waiting on a permission or
     * write-settings grant. -1 in both means nothing is pending; the flow resets both once it ends
     * or is declined.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and then reused, with only its text replaced before each show.
     */
    private Toast toast = null;
    /**
     * Tint for active controls, replaced by applyThemeColors; secondaryColor tints the shuffle and
     * repeat icons while they are off.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBinding is set when bindService is called and serviceBound once onServiceConnected
     * runs; onStart binds only when both are false, and onStop unbinds when either is true and
     * then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * All true here, so every context and share entry is offered; the ringtone entry also needs
     * isCellularPhone.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on each BlinkTimer tick so the current-time text alternates between visible and
     * invisible while paused.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    // Track requested through the "AutoPlayTrack" intent extra.
    private int autoPlayTrack = -1;

    /**
     * The list this screen shows. It is replaced wholesale by playlist manager broadcasts and by
     * the service's own instance when both describe the same list, so a reference kept across
     * those events may point to an older instance.
     */
    private Playlist playlist;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; handlers test it
     * for null because it is absent until the first connection completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache connection completes; a disconnect clears cacheBound but leaves
     * cacheService set.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Started by each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private ServiceHolder pendingCacheItem;

    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Shared by every bindService call for the player; on connect it reconciles this screen's
     * playlist with the service's, refreshes the controls, and runs any requested auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Make sure the text is current.
            updateSeekBarState();

            // If our service is paused and we are associated with it,
            // blink the text view.
            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkRunnable != null) {
                    blinkRunnable.start();
                }
            }

            // Two cases: if the service already holds a non-empty list that isSamePlaylist
            // matches, this screen adopts the service's instance so the current index stays in
            // step; if the service holds nothing or an empty list, this screen's playlist is
            // handed over. A different non-empty list in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Take over the service playlist, as it holds the current index.
                        playlist = servicePlaylist;
                        // Every hand-over to the service in this class resets startIndex to 0, and
                        // most also turn auto-play off. Keep these together when changing one.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the adopted instance as well, so the rows and
                        // this.playlist read the same current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Pass the playlist from this activity over to the service.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An AutoPlayTrack index from the launch intent is played once and then set back
                // to -1, so a later reconnect does not start it again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Icons follow getShuffleMode and getRepeatMode, which prefer the stored preference
            // values over the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect it selects audio_cache.dat in the cache service, then calls mergeAndDelete with
     * this screen's own cache file name, in that order, and starts a CacheSyncTask to reconcile
     * row states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio629459_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads this activity's playlist and services through this reference from its
            // background thread.
            cacheSyncTask.audio = Audio629459.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheItem = null;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible; stopBlinking stops the
     * timer and forces the text visible again.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time text, then reposts itself after 1000
     * ms while the service reports playing, so the loop ends by itself once playback stops. A
     * position of -1 is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts; registered in onStart and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solretia.son.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.solretia.son.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED both swap in the manager's current
     * playlist while keeping the repeat and shuffle modes in force here; NOT_LOADED falls back to
     * expanding from the track arrays; an ERROR whose status is ERROR_EXPANDING ends the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solretia.son.Audio629459.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // syncService is decided before the playlist field changes: it stays true only
                // when the service exists and holds either no list or one that isSamePlaylist
                // matches with the old playlist.
                boolean syncService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    syncService = false;
                }
                // Modes are read before the swap because getShuffleMode and getRepeatMode may fall
                // back to the playlist field.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio629459_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // Carries the service's current track index and playback state into the new
                    // list, where it can be found, before the service receives it.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written back through the manager's SAVE action; the
                    // EXPANDED branch skips this because expandPlaylist already asks for
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBarState();

                    // If our service is paused and we are associated with it,
                    // blink the text view.
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                    }
                }

            } else if ("com.solretia.son.Audio629459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // A missing stored playlist triggers a fresh expand from the track arrays, whose
                // result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.solretia.son.Audio629459.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean syncService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio629459_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh animation ends whether or not a new playlist was available.
                stopRefreshAnimation();

            } else if ("com.solretia.son.Audio629459.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.solretia.son.Audio629459.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.solretia.son.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // valueOf throws IllegalArgumentException for a status name that is not a
                        // PlaylistStatus constant.
                        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                        switch (playlistStatus) {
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
    }

    /**
     * Mirrors service broadcasts into the control strip, ignoring all of them while the service
     * holds another list. STATE_CHANGED drives the buttons, blinking, seek bar and title and then
     * redraws all rows; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR
     * set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react while this activity's playlist is the one in the service.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.solretia.son.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.solretia.son.extra.STATE");
                intent.getIntExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws if the STATE extra is null or names no PlaybackState, so the
                // service must always send this extra with STATE_CHANGED.
                switch (AudioService.PlaybackState.valueOf(state)) {

                    case Playing:
                        updateSeekBarState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused keeps the position on screen and starts blinking the time text as the
                    // paused cue.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                        break;

                    case Stopped:
                        // seekBar is set to null in onStop, so it is looked up again here before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked on stop, but a title that already reads no_track is
                        // kept.
                        if ( (trackTitle != null) &&
                                !trackTitle.equals(getString(R.string.no_track)) ) {

                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the pause button and zero time at once, before the service
                    // can report any position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // All rows redraw after every state change so they reflect the service's new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.solretia.son.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.solretia.son.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }

            } else if ("com.solretia.son.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.solretia.son.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no_track string; a non-empty text is blanked
                // while the service is stopped and a real title is already shown, matching the
                // Stopped case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);

                } else if ((audioService != null)
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        && (trackTitle != null)
                        && !trackTitle.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);

            } else if ("com.solretia.son.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.solretia.son.broadcast.ERROR".equals(action)) {

                String text = intent.getStringExtra("com.solretia.son.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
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
     * Builds a share line: the title, then artist, album and year in parentheses joined by commas,
     * then the URI when the item has a URL, all passed to the listening_to string. For title "T",
     * no artist, album "A" and year "Y" the argument is "T (A, Y)". An untitled item uses only its
     * URI, and a null item gives an empty argument.
     */
    private String describeItem(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            String audioTitle = audioItem.title;
            if (audioTitle != null && audioTitle.length() > 0) {
                String audioArtist = audioItem.artist;
                String audioAlbum = audioItem.album;
                String audioYear = audioItem.year;
                boolean hasArtist = (audioArtist != null) && (audioArtist.length() > 0);
                boolean hasAlbum = (audioAlbum != null) && (audioAlbum.length() > 0);
                boolean hasYear = (audioYear != null) && (audioYear.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {

                    audioTitle += " (";
                    if (hasArtist) {
                        audioTitle += audioArtist;
                        if (hasAlbum) {
                            audioTitle += ", " + audioAlbum;
                        }
                        if (hasYear) {
                            audioTitle += ", " + audioYear;
                        }
                    } else {
                        if (hasAlbum) {
                            audioTitle += audioAlbum;
                            if (hasYear) {
                                audioTitle += ", " + audioYear;
                            }
                        } else {
                            if (hasYear) {
                                audioTitle += audioYear;
                            }
                        }
                    }
                    audioTitle += ")";
                }

                // The URI follows the built title after one space.
                if (audioItem.hasUrl()) {
                    if (audioTitle.length() > 0) {
                        audioTitle += " ";
                    }
                    audioTitle += audioItem.uri;
                }

                text = audioTitle;

            } else {
                String audioUrl = audioItem.uri;
                if (audioUrl != null && audioUrl.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Track info dialog state, saved in onSaveInstanceState and restored in onCreate;
     * onPrepareDialog reads these to fill and scroll the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while a lookup runs, and restored from the
     * GettingTrackInfo key so a recreated activity counts the dialog as showing.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The running metadata task, cancelled by the spinner's cancel handler and by onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Compared by isNewHtml with a stream URL; a different or unset value means the stream's info
     * is fetched again.
     */
    volatile String lastHtml;

    private View trackInfoView;

    /**
     * True when the track arrays must be expanded by the playlist manager; then the list is
     * loaded, saved and refreshed through that service instead of being built directly in
     * onCreate.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;

    // Set when the activity is being recreated for a configuration change.
    private boolean retainedForConfig;

    /**
     * Null until the options menu is built with needRefresh true; while it is null,
     * startRefreshAnimation only records the request in refreshAnimating.
     */
    private MenuItem refreshMenuItem;
    /**
     * A deferred request to show the refresh animation; onCreateOptionsMenu starts it once the
     * item exists, and it is carried across recreation in the bundle.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether the refresh menu item is kept; it is set only for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog should be shown; the dialog's OK and cancel handlers clear
     * it.
     */
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio629459_activity_title);

        // The control strip is inflated into the stub; setInflatedId(NO_ID) makes the inflated
        // root keep its own id instead of taking a new one.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them
        // repeatedly; the other buttons only need their click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain this view: several methods call getAdapter on recyclerView
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppColors.getDefault(this);
        }

        // The local showingTrackInfo also becomes true when a lookup was in progress, while the
        // field keeps only the saved flag; the loadPlaylist call below tests both.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown again so it survives recreation before the service
            // reconnects.
            trackTitle = savedInstanceState.getString("StatusText");
            if (trackTitle != null) {
                setTrackTitle(trackTitle);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Auto-play is read only on a fresh launch, so a recreated activity does not start the
        // requested track a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the playlist manager is not already loading, the list is obtained now: expandable
        // track arrays go through the manager, others are built directly from resources. If it is
        // loading, this screen waits for its broadcast and only restores the refresh state.
        if (!Audio629459_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio629459_track_types, R.array.Audio629459_track_files);
            if (playlistExpandable) {

                // needRefresh makes onCreateOptionsMenu keep the refresh item for this list.
                needRefresh = true;

                // Load the stored list; force a fresh load when track info is being shown.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? ONE_DAY_MILLIS : 0L);

            } else {
                // The same key, load mode and owner class are used by expandPlaylist, so both
                // paths build their playlist from the same identity.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio629459/playlist_1075169_794668_629459";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio629459_track_files,
                        R.array.Audio629459_track_titles,
                        R.array.Audio629459_track_descriptions,
                        R.array.Audio629459_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Modes come from the stored preferences so a rebuilt list keeps the chosen
                // shuffle and repeat settings.
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        } else {
            // After recreation these flags came from the bundle, so they are recomputed only on a
            // fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio629459_track_types, R.array.Audio629459_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio629459_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors read the colors from the toolbar theme; onToolbarSwatchReady
        // can later reapply them with a concrete text color.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is always placed in the toolbar with the share icon.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Without an expandable list the refresh item is removed and refreshMenuItem cleared, so
        // startRefreshAnimation only records requests.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its text and scroll views.
            case DIALOG_TRACK_INFO:
                View scrollView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                trackInfoView = scrollView;
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(scrollView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Cancelling the spinner cancels the running lookup and removes the dialog, so the
            // next request builds a fresh one.
            case DIALOG_PROGRESS_SPINNER:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS_SPINNER);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For the info dialog each section (artist, album, year, stream status, description) shows
        // its heading, divider and text only when its value is non-empty; the title always shows,
        // using track_has_no_title when empty.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View v = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v != null) v.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) v.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                v = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v != null) v.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) v.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                v = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v != null) v.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) v.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v != null) v.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) v.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                v = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (v != null) v.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog is laid out, restoring
                        // trackInfoScrollY from onSaveInstanceState.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (v != null) v.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }

        } else if (id == DIALOG_PROGRESS_SPINNER) {
            // Preparing the spinner starts the lookup: live streams fetch stream info unless
            // isNewHtml reports the URL as already seen, assets read metadata from the packaged
            // file, and anything else reads it from its URI. Each path returns right after
            // starting its task.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoLoader loader = new StreamInfoLoader(new TrackInfoFetchListener(this, item));
                        trackInfoTask = loader;
                        loader.execute(new String[]{item.uri});
                    } else {
                        // A stream URL equal to lastHtml skips the fetch and shows the dialog with
                        // ShoutcastInfo.empty().
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                    return;
                }

                pendingTrackInfoItem = item;
                TrackInfoReadyListener callback = new TrackInfoReadyListener(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    trackInfoTask = task;
                    try {
                        String filename = item.uri;
                        // Asset tracks live under the playlist folder: with folder "f" and uri
                        // "a.mp3" the file opened is "f/a.mp3"; an empty folder opens "a.mp3".
                        String folder = playlist.folder;
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});

                    } catch (IOException e) {
                        // A failed open clears the lookup state and posts an error runnable for
                        // this item, so the spinner is not left waiting for a task that never
                        // started.
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new LoadErrorRunnable(this, item));
                        }
                    }
                    return;
                }

                UrlMetadataTask task = new UrlMetadataTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no pending item there is nothing to look up, and a runnable is posted to report
            // that.
            if (handler != null) {
                handler.post(new NoTrackRunnable(this));
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {

                    // Play hands this screen's playlist to the service and starts it at the
                    // playlist's current index, or at 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.solretia.son.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                // Prev and next go to the service only while it holds this list; otherwise they
                // move this list's current index locally and redraw the rows.
                if (isCurrentPlaylistPlaying()) {

                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);

                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {

                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);

                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL switches to SHUFFLE, and any other mode switches
                // back to SEQUENTIAL, each with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast
                // for each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll row is saved before refreshing so refreshList can restore it when the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share: {
                // Share text prefers the service's now-playing title plus the current item's URL:
                // title "Song" and URL "u" give listening_to("Song") + " u". Without a service
                // track it describes this list's current item; with neither it falls back to
                // listening_to with AppColors.getName for themeColor.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppColors.getName(this, themeColor)) : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // handled stays false for both shuffle items, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        // Items handled here return true without reaching the superclass.
        return handled || super.onOptionsItemSelected(item);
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio629459_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return sHelper.isReachable(this, "material");
    }

    /**
     * Each time the menu opens, the submenu entries matching the stored shuffle and repeat modes
     * are checked; OFF is the default repeat entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subMenuItem = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {

                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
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

                MenuItem subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Asks the playlist manager service to load the stored JSON file, with maxCacheAgeMillis as
     * the MAX_AGE_MILLISECS extra; PlaylistManagerReceiver handles the LOADED and NOT_LOADED
     * broadcasts for it.
     */
    private void loadPlaylist(long maxCacheAgeMillis) {
        Intent intent = new Intent("com.solretia.son.Audio629459.PlaylistManager.action.LOAD", null, this, Audio629459_PlaylistManager.class);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", "Audio629459_playlist.json");
        intent.putExtra("com.solretia.son.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMillis);
        startService(intent);
    }

    /**
     * Sets a newly built playlist carrying this screen's key and current modes as the manager's
     * current one, then sends the resource array ids so the manager service can expand the tracks
     * and save the JSON file. The refresh animation runs until an EXPANDED broadcast or an expand
     * error ends it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.solretia.son.Audio629459.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio629459_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio629459/playlist_1075169_794668_629459";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio629459_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.solretia.son.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629459_track_files);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629459_track_titles);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629459_track_descriptions);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629459_track_types);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", "Audio629459_playlist.json");
        intent.putExtra("com.solretia.son.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise refreshAnimating keeps
     * the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * The pending flag is cleared whether or not the item exists.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll row before any auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio629459));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Auto-play starts only if the service is stopped, or paused on a different playlist; a
        // pause on this same playlist is left alone. autoPlayTrack is cleared whether or not it
        // played.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack   = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the listIndex stored by saveListPosition in this activity's private preferences,
     * or to row 0 if none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when findFirstCompletelyVisibleItemPosition
     * returns -1, together with the playlist's state name and current index; commit writes
     * synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A background of -1 leaves the strip's background unchanged; the title text color is always
     * reapplied, and -1 there again falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    // A value of -1 derives the primary color from the toolbar theme.
    private void applyThemeColors(int newColor) {
        if (newColor == -1) {
            int primaryAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (primaryAttr != 0) {
                primaryColor = ThemeUtils.getActiveColor(ThemeUtils.resolveStyle(this, primaryAttr));
            }
        } else {
            primaryColor = newColor;
        }

        // secondaryColor starts equal to primaryColor and is replaced by the theme's inactive
        // color when the toolbar theme attribute resolves; the shuffle and repeat icons use it.
        secondaryColor = primaryColor;
        int secondaryAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (secondaryAttr != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveStyle(this, secondaryAttr), primaryColor);
        }

        // Play, pause, prev, next, the title and both time texts use primaryColor.
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }

        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A negative position means no row and is ignored; any other row starts playing at once.
     */
    @Override
    public final void onItemClick(int item) {
        if (item < 0) {
            return;
        }

        playTrackAt(item);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id as the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and the row position as its item id, which onContextItemSelected reads back. Rows
     * outside the playlist get no menu entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Sets this list's current index, then, when the adapter has an item at that row and a service
     * exists, hands the list over and starts PLAY with TRACK_INDEX. Without a service nothing is
     * sent, though the index still moves.
     */
    private void playTrackAt(int item) {
        if (playlist != null) {
            playlist.setCurrentIndex(item);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(item) : null;
        if (audioItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.solretia.son.extra.TRACK_INDEX", item);
            startService(intent);

            // Clearing titleView makes the next setTrackTitle look the view up again.
            titleView = null;

            // A service reference without a completed binding is bound again with the play intent;
            // a bound service just gets the seek bar refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBarState();
            }
        }
    }

    private void pause(int item) {
        // Pause and stop act only when the service holds this playlist and the row is its current
        // one, so they never touch another list's playback.
        if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(item)) {

            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    /**
     * Uses the same guard as pause: only the current row of the service's own list can be stopped.
     */
    private void stop(int item) {
        if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(item)) {

            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    /**
     * Restarts a row from position 0. For the service's current row it seeks to 0 and also sets
     * the row's cache value to 0; for any other row it only sets that value, which needs the cache
     * service. Rows redraw only when something changed.
     */
    private void resume(int item) {
        if (audioService != null && playlist != null) {
            boolean changed = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(item)) {

                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                audioService.seekTo(0);
                if (cacheService != null) {
                    cacheService.setItemValue(playlist.getItemKey(item), 0);
                }
                changed = true;

            } else if (cacheService != null) {
                cacheService.setItemValue(playlist.getItemKey(item), 0);
                changed = true;
            }

            if (changed) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void download(int item) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(item);
            if (audioItem != null && audioItem.isCacheable()
                    && !audioItem.type.isLiveStream()) {

                // Without a bound cache service the request goes out as a DOWNLOAD intent with
                // AUTOPLAY false. Live streams and non-cacheable items are skipped.
                if (cacheService == null) {
                    Intent intent = new Intent("com.solretia.son.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.solretia.son.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.solretia.son.extra.AUTOPLAY", false);
                    startService(intent);
                } else {
                    // A bound cache service downloads directly without an intent.
                    cacheService.download(audioItem.uri);
                }
            }
        }
    }

    /**
     * Downloads a track with a PendingIntent that, when sent, starts AudioService PLAY for this
     * row with the playlist id, the manager's action prefix, the title, and a second PendingIntent
     * that reloads the playlist JSON. Each PendingIntent gets its own IdGenerator request code so
     * it stays distinct from earlier ones.
     */
    private void download_play(int item) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(item);
            if ( (audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream() ) {
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                String title = audioItem.title;

                Intent playIntent = new Intent("com.solretia.son.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.solretia.son.extra.TRACK_INDEX", item);
                playIntent.putExtra("com.solretia.son.extra.PLAYER_TYPE", 0);

                if ( currentPlaylist != null ) {
                    playIntent.putExtra("com.solretia.son.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.solretia.son.extra.PLAYLIST_MANAGER_PREFIX", Audio629459_PlaylistManager.getActionPrefix());

                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.solretia.son.extra.TITLE", title);
                }

                Intent playlistLoadIntent = Audio629459_PlaylistManager.createLoadIntent(this, "Audio629459_playlist.json");
                playIntent.putExtra("com.solretia.son.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                // A null PendingIntent is reported as being unable to start the audio service, and
                // no download is requested.
                if (autoplayIntent != null) {
                    if (cacheService != null) {
                        cacheService.requestDownload(audioItem.uri, false, true, autoplayIntent);
                    } else {
                        Intent intent = new Intent("com.solretia.son.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.solretia.son.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.solretia.son.extra.AUTOPLAY", true);
                        intent.putExtra("com.solretia.son.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(intent);
                    }

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Needs a bound cache service; without one the request is dropped.
     */
    private void cancel(int item) {
        if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(item);
            if (audioItem != null) {
                cacheService.cancelDownload(audioItem.uri);
            }
        }
    }

    /**
     * Unlike cancel, delete falls back to a DELETE intent when no cache service is bound.
     */
    private void delete(int item) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(item);
            if (audioItem != null) {

                if (cacheService == null) {
                    Intent intent = new Intent("com.solretia.son.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.solretia.son.extra.FROM_URI", audioItem.uri);
                    startService(intent);
                } else {
                    cacheService.deleteCached(audioItem.uri);
                }
            }
        }
    }

    /**
     * The list is published as the manager's current playlist before the SAVE intent goes out.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.solretia.son.Audio629459.PlaylistManager.action.SAVE", null, this, Audio629459_PlaylistManager.class);
        saveIntent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", "Audio629459_playlist.json");
        Audio629459_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands the given playlist to the service, keeping the service's current track.
    private void syncServicePlaylist(Playlist target) {
        if (audioService != null && target != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service's list is not isEqualTo this screen's field but isSamePlaylist
                // matches target, the current index is carried over. The service's index is kept
                // when it points at the service's current item; otherwise that item is searched in
                // target, first as an item and then by URL.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(target)) {
                        // A service holding another list keeps it; target is not handed over.
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service index is 3, but its current item with uri "u" is not at
                    // 3; indexOf fails with -1, indexOfUrl("u") finds 5, and target's current
                    // index becomes 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = target.indexOf(item);
                            if (index == -1) {
                                index = target.indexOfUrl(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // isValidIndex rejects -1 and out-of-range values, so target keeps its own
                    // current index when the playing track cannot be located.
                    if (target.isValidIndex(index)) {
                        target.setCurrentIndex(index);
                    }
                }

                // The service playback state is copied whenever the service holds any list.
                target.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service holds no list, so target is handed over unchanged.
            audioService.setPlaylist(target);
            audioService.startIndex = 0;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The item id is the row position set in onCreateItemContextMenu; -1 means no row.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        // Track info opens the spinner, whose onPrepareDialog starts the lookup for
        // pendingTrackInfoItem.
        if (item.getGroupId() == 6) { // track info
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(id);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(DIALOG_PROGRESS_SPINNER);
                }
            }
            return true;
        }

        switch (item.getGroupId()) {

            // Each sound type first needs write-settings access, then storage permission; the menu
            // group 1 to 3 travels on as the pending type.
            case 1: // ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;

            case 2: // notification
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;

            case 3: // alarm
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;

            case 4: // share
                if (shareMenuEnabled) {
                    int error = 0;
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            String description = describeItem(audioItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AppColors.getName(this, themeColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);

                        } else {
                            error = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        error = R.string.error_no_playlist;
                    }
                    if (error != 0) {
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Groups 11 to 19 dispatch to the caching and playback helpers, each passing the row
            // id.
            case 11: // download_play
                download_play(id);
                break;

            case 14: // play
            case 15: // play
                playTrackAt(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // pause
                pause(id);
                break;

            case 17: // stop
                stop(id);
                break;

            case 18: // restart from the beginning
                resume(id);
                break;

            case 12: // download
                download(id);
                break;

            case 19: // delete
                delete(id);
                break;

            case 13: // cancel
                cancel(id);
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Walks every row off the main thread, correcting each cache entry against the file system,
     * the network state and what the service is playing, and returns whether any entry changed so
     * onPostExecute redraws the rows once. The loop stops early when the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set before execute; doInBackground reads the activity's playlist and services through
         * it.
         */
        Audio629459 audio;

        @Override
        protected Boolean doInBackground(Void... args) {
            Playlist playlist = audio.playlist;
            boolean updateAdapter = false;
            CacheItem cacheItem;

            if ( (playlist != null) && (audio.cacheService != null) ) {

                String url;
                // Storage and network state are read once per run, so a change during the loop
                // takes effect on the next run.
                boolean storageAvailable = ConnectivityUtils.isAvailable();
                boolean downloadAllowed = ConnectivityUtils.isDownloadAllowed();

                if (audio.audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    // For a different list serviceItem is AudioItem.empty(), and matches is only
                    // acted on together with isCurrentPlaylist, so no row is treated as the
                    // playing one then.
                    AudioItem serviceItem = isCurrentPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    boolean matches;

                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        url = audioItem.uri;
                        matches = audioItem.isSameTrack(serviceItem);

                        if (audio.cacheService.containsItem(url)) {
                            cacheItem = audio.cacheService.getCacheItem(url);

                            // A pinned entry stays pinned only while cache storage is available and
                            // its file is present. A downloaded, unpinned entry is pinned under the
                            // same test and is otherwise reset to NONE.
                            if (cacheItem.pinned) {
                                if ( !(storageAvailable && audio.cachedFileExists(cacheItem.fileName)) ) {

                                    audio.cacheService.setItemFlag(url, false);

                                    updateAdapter = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && audio.cachedFileExists(cacheItem.fileName)) {
                                    audio.cacheService.setItemFlag(url, true);
                                } else {
                                    audio.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }

                                updateAdapter = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries start downloading only when downloads are allowed,
                            // and never for live or non-cacheable items.
                            if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {

                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    audio.cacheService.download(audioItem.uri);
                                }

                            } else if ( ( (state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING) ) &&
                                    !(isCurrentPlaylist && matches) ) {

                                // A row still marked PLAYING or STREAMING that is not the
                                // service's current track is set to STOPPED.
                                audio.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                updateAdapter = true;
                            }
                        }

                        // The service's current row is then marked STREAMING, PLAYING or PAUSED
                        // from the live player state, overriding the state set above.
                        if (isCurrentPlaylist && matches) {

                            if (audio.audioService.isPlaying()) {
                                if (audio.audioService.isStreaming()) {
                                    audio.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    audio.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                updateAdapter = true;

                            } else if (audio.audioService.isPaused()) {

                                audio.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                updateAdapter = true;
                            }
                        }
                    }

                } else {
                    // Without a service only the pinned and downloaded checks run; play states are
                    // left unchanged.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        url = audioItem.uri;

                        if (audio.cacheService.containsItem(url)) {
                            cacheItem = audio.cacheService.getCacheItem(url);

                            if (cacheItem.pinned) {
                                if ( storageAvailable && audio.cachedFileExists(cacheItem.fileName) ) {
                                    continue;
                                }
                                audio.cacheService.setItemFlag(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && audio.cachedFileExists(cacheItem.fileName)) {
                                    audio.cacheService.setItemFlag(url, true);
                                } else {
                                    audio.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }

                            updateAdapter = true;
                        }
                    }
                }
            } else if (audio.playlist != null) {
                AudioCacheService service = audio.cacheService;
            }

            return updateAdapter;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task never redraws; a true result redraws all rows once.
            if (isCancelled()) {
                return;
            }

            if (result && (audio.recyclerView != null)) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise checks the file at the
     * path the cache service gives for that name.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
    }

    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound under the player's flags; the cache connection has none of its
        // own, so onStop unbinds both together.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The player is bound with the START action and PLAYER_TYPE 0.
            Intent intent = new Intent("com.solretia.son.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Receivers are created only when null, and onStop sets them to null after unregistering,
        // so each start registers one of each.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solretia.son.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.solretia.son.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.solretia.son.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.solretia.son.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.solretia.son.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solretia.son.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.solretia.son.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solretia.son.Audio629459.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.solretia.son.Audio629459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.solretia.son.Audio629459.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.solretia.son.Audio629459.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.solretia.son.Audio629459.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the controls at once; with no service reference yet this shows the no-track
        // state.
        updateSeekBarState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable lists are saved unless the manager is already saving.
        if (playlistExpandable && !Audio629459_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before unbinding, since it reads cacheService and
        // audioService.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views cached in fields are dropped and looked up again on next use.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * For expandable lists the manager's last status decides: EXPANDED triggers a new expand,
     * SAVED reloads the file with ONE_DAY_MILLIS as the maximum age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio629459_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll row is saved on every pause so refreshList can restore it.
        saveListPosition();
        retainedForConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running lookup and stops the blink timer; audioService is cleared only here, not
     * on disconnect.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (blinkRunnable != null) {
            blinkRunnable.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // TrackInfoScrollY is written only while the info dialog is showing; otherwise onCreate
        // reads its default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", trackTitle);
    }

    // type: 1 = ringtone, 2 = notification sound, 3 = alarm sound.
    private void checkRingtonePermission(int type, int rowNum) {
        // With storage permission already granted, setAsRingtone runs at once; otherwise the type
        // doubles as the permission request code, optionally after a rationale dialog, and
        // onRequestPermissionsResult finishes the request.
        pendingPermissionRequest = type;
        pendingPermissionItem = rowNum;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),

                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int btn) {
                                switch (btn) {

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending type is the request code, so
                                        // onRequestPermissionsResult can tell which sound to set.
                                        ActivityCompat.requestPermissions(
                                                Audio629459.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                            }
                        }
                );

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

        } else {
            // Menu type maps to ringtone type: 1 to 1, 2 to 2, 3 to 4.
            switch (type) {
                case 1:
                    setAsRingtone(rowNum, 1);
                    break;

                case 2:
                    setAsRingtone(rowNum, 2);
                    break;

                case 3:
                    setAsRingtone(rowNum, 4);
                    break;

                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * OK opens the system write-settings screen for this package; onActivityResult checks
     * canWriteSettings again and, if granted, goes on with the storage check for the same pending
     * row.
     */
    private void requestWriteSettingsPermission(int type, int rowNum) {
        pendingPermissionRequest = type;
        pendingPermissionItem = rowNum;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),

                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int btn) {
                        switch (btn) {

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.solretia.son"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                }
        );
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {

        // Request codes 1 to 3 are the menu types from checkRingtonePermission, with 3 mapped to
        // ringtone type 4; a denial or empty result sets nothing. Other codes go to the
        // superclass, and the pending fields are cleared in every case.
        switch (requestCode) {

            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {

                // The pending fields are not saved in the bundle, so after recreation they are -1
                // and nothing continues.
                if ( (pendingPermissionRequest != -1) && (pendingPermissionItem != -1) ) {
                    checkRingtonePermission(pendingPermissionRequest, pendingPermissionItem);
                }

            } else {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // type: 1 = ringtone, 2 = notification sound, 4 = alarm sound.
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case 1:
                id = R.string.ringtone;
                break;

            case 2:
                id = R.string.notification_sound;
                break;

            case 4:
                id = R.string.alarm_sound;
                break;

            default:
                // Any other type throws IllegalArgumentException, so callers must pass 1, 2 or 4,
                // never the menu type 3.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(id);
    }

    /**
     * Before Android M there is no runtime write-settings grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony service counts as a phone; only PHONE_TYPE_NONE gives false.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid row, not a live stream, and
     * for ringtones a telephony device; each failure shows its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(int rowNum, int ringtoneType) {

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(rowNum) ? playlist.getItem(rowNum) : null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // Notification and alarm sounds are allowed on any device; only type 1
                        // needs telephony.
                        if (isCellularPhone() || ringtoneType != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.solretia.son.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.solretia.son.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.solretia.son.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                            return;
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private static String getAnalyticsEventName() {
        // Lower-cases "Audio", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Both buttons share one listener, which tells them apart by BUTTON_POSITIVE or
     * BUTTON_NEGATIVE; a back press or outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Ends a track-info lookup: the task and item are cleared, so onSaveInstanceState stops saving
     * a fetch in progress.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Runs after the trackInfo fields are set: a newly shown info dialog starts at the top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Runs before the info dialog is shown. onPrepareDialog fills every view of it, so nothing is
     * left to do here.
     */
    void prepareTrackInfoDialog() {
    }

    /**
     * Clears the lookup state at once, then on the main thread closes the spinner, fills the
     * trackInfo fields and shows the info dialog; artist, album and year are always blank on this
     * path.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS_SPINNER);

                    // ShoutcastInfo.empty() is compared by identity, so only that shared instance
                    // counts as having no info. With title "T" and song title "D", the title
                    // reads "T", a blank line, then "D".
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String eol = System.getProperty("line.separator");
                        trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                                ? audioItem.title + eol + eol + shoutcastInfo.getSongTitle()
                                : audioItem.title;
                        // Stream status lines: online or offline from status, then current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast =
                            getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            eol + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                            eol + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                            eol + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                            eol + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for any non-null URL different from lastHtml; while lastHtml is null every non-null URL
     * counts as new.
     */
    private boolean isNewHtml(String url) {
        return (url != null) && !url.equals(lastHtml);
    }

    /**
     * Applies the mode to this list and to the service's list, shuffling each on SHUFFLE, and
     * stores it as PLAYLIST_MODE, which getShuffleMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is shuffled only if its order still differs from this list's, or
            // when there is no local list; when both fields hold the same instance it is shuffled
            // just once.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && ( (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true )) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored preference wins, and a missing key gives SEQUENTIAL from loadShuffleMode; the
     * playlist, the service and then SEQUENTIAL are used only if no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Sets the mode on the service and on this list separately, updates the icon and stores
     * REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * OFF uses the plain icon in the inactive color, ONE_TRACK the single-track icon in the active
     * color, and ALL_TRACKS the plain icon in the active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (mode) {

                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    image.setColorFilter(color);
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A missing key defaults to OFF; a stored name that is not a RepeatMode constant makes valueOf
     * throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode playlistMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            playlistMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return playlistMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Pause shows only while playing and the service holds this list; in every other case play
     * shows and pause hides, so exactly one is visible when both views exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean currentPlaylistPlaying = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds a list that isSamePlaylist matches, whether it is playing,
     * paused or stopped; callers check the state separately.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) &&
            (playlist != null) &&
            (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon in the inactive color; SHUFFLE only recolors the current
     * icon with the active color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton image = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            switch (mode) {

                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shared file for the shuffle and repeat modes, separate from the per-activity preferences
     * that hold the scroll row.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.solretia.son.AudioActivity", 0);
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The text is stored even when no title view exists, so onSaveInstanceState and the no_track
     * checks still see it.
     */
    private void setTrackTitle(String title) {
        trackTitle = title;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Resyncs the whole control strip with the service. Without a service holding this list it
     * disables the bar and shows zero times and no_track; otherwise it enables seeking, sets the
     * maximum to the duration, keeps an existing real title, fills both times, and syncs the play
     * and pause buttons.
     */
    private void updateSeekBarState() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ( (audioService == null) || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown one only when no view is cached, no
                    // title is stored, or the title still reads no_track.
                    if ( (titleView == null) ||
                            (trackTitle == null) ||
                            trackTitle.equals(getString(R.string.no_track)) ) {

                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String time;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);

                    position = audioService.getDuration();
                    if (position != -1) {
                        time = TimeFormat.format(position);
                    } else {
                        time = "0:00";
                    }
                    setTotalTimeText(time);

                    // The progress loop runs only while playing; progressRunnable then reposts
                    // itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each call; user drags seek the service only while
                // it holds this list, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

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
            }
        }
    }

    /**
     * Stops the timer and makes the time text visible, so stopping during the invisible phase does
     * not leave the text hidden.
     */
    private void stopBlinking() {
        if ( (blinkRunnable != null) && (currentTimeView != null) ) {
            blinkRunnable.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
