/*
 * Drives an audio playlist screen: the tracks appear in a RecyclerView, play, pause, stop,
 * previous and next go to a bound AudioService, and shuffle and repeat modes are kept in shared
 * preferences. onCreate builds the playlist from resource arrays or asks
 * Audio629454_PlaylistManager to load or expand it, and PlaylistManagerReceiver takes the
 * manager's result. onStart binds AudioService and AudioCacheService and registers local
 * receivers; onStop saves, unbinds and unregisters them. The service connection and
 * AudioServiceReceiver update the seek bar, time labels, title and play/pause buttons through the
 * shared playlist and audioService fields. Context menu actions show track info, set ringtones
 * after permission prompts and manage cached downloads.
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
 * The activity is its own click listener for the music control buttons and the PlaylistAdapter's
 * item-click and context-menu listener, so onClick, onItemClick and onCreateItemContextMenu
 * receive events from views wired up in onCreate and refreshList.
 */
@SuppressWarnings({"UnnecessarilyQualifiedInnerClassAccess","UnusedDeclaration"})
public class Audio629454 extends AndromoActivity implements View.OnClickListener,PlaylistAdapter.ItemClickListener,PlaylistAdapter.ContextMenuListener {
    // Ids for the managed showDialog API. The progress dialog is shown first, and its
    // onPrepareDialog pass starts the metadata lookup; showTrackInfo later removes it and shows
    // TRACK_INFO, whose onPrepareDialog pass fills the views from the track fields.
    public static final class Dialogs {
        public static final int TRACK_INFO = 2;
        public static final int GETTING_TRACK_INFO_PROGRESS = 3;
    }

    // The cache service selects the sqlite file and merges the other cache file into it when it
    // connects; the playlist filename is passed to the playlist manager for loading, saving and
    // expanding, and to the load intent built for download-then-play.
    public static final class Constants {
        public static final String AUDIO_CACHE_LEVELDB_FILENAME = "Audio629454_cache.dat";
        public static final String AUDIO_CACHE_SQLITE_FILENAME = "audio_cache.dat";
        public static final String AUDIO_PLAYLIST_LEVELDB_FILENAME = "Audio629454_playlist.json";
    }

    private static boolean defaultEnabled = true;
    // Static, so all instances share it; isParentReachable asks it with the "material" argument.
    private static AndromoActivity.ParentReachability navChecker = new AndromoActivity.ParentReachability();
    // -1 means no theme style chosen yet; onCreate replaces it with AppColors.getDefault, and both
    // share actions pass it to AppColors.getName for their fallback text.
    int themeStyle = -1;
    // The track* strings hold what the track-info dialog shows. showTrackInfo fills them,
    // onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
    // recreation so a reopened dialog shows the same values.
    String trackAlbum;
    String trackArtist;
    String trackDescription;
    // The metadata lookup in flight. onDestroy and the progress dialog's cancel listener cancel
    // it; showTrackInfo and resetTrackInfo clear it once a result arrives.
    TrackInfoTask trackInfoTask;
    String trackShoutcast;
    String trackTitle;
    String trackYear;
    // The alarm, notification, ringtone and share flags decide which entries
    // onCreateItemContextMenu adds, and onContextItemSelected checks them again before acting on
    // the matching group.
    private boolean alarmEnabled = true;
    private AudioCacheService cacheService;
    private LocalBroadcastManager localBroadcastManager;
    private boolean notificationEnabled = true;
    // With pendingTrackIndex this records a ringtone request while a permission dialog or the
    // write-settings screen is open. It holds the context menu group, 1 ringtone, 2 notification
    // or 3 alarm, and -1 when nothing is pending; the flow resets both to -1 when it finishes or
    // is declined.
    private int permissionRequestCode = -1;
    // True when the resource arrays describe a playlist that Audio629454_PlaylistManager must
    // expand; it turns on the refresh action, the reload in onRestart and the save in onStop.
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean ringtoneEnabled = true;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    // When true and no autoPlayTrack is set, the first track is played once the service connects
    // or the list is refreshed, and the flag is then cleared.
    private boolean startFromFirst;
    // True while the TRACK_INFO dialog is open; saved across recreation, and onCreate then loads
    // the playlist with a zero maximum age instead of one day.
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioService audioService;
    // serviceBound turns true when playbackConnection connects, while bindRequested is set as soon
    // as a bind is issued. onStop unbinds when either is true and clears both.
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    // isDifferentFromLast compares a stream's uri with this value to decide whether stream info
    // must be fetched again; it is saved and restored under the "LastBad7Html" key.
    volatile String lastUrl;
    private boolean cacheBound;
    // Background cache sync started when the cache service connects; onStop cancels and drops it.
    private CacheSyncTask cacheTask;
    // Views found lazily by setCurrentTimeText, setTotalTimeText, setTrackTitle and
    // updatePlayPauseButtons. playTrack and onStop set titleView or seekBar to null so the next
    // use looks them up again.
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private boolean blinkOn = false;
    AudioItem trackInfoItem;
    // Runs while playback is paused: each tick shows currentTimeView when blinkOn is true and
    // hides it otherwise, then flips blinkOn, so the elapsed time flashes. stopBlinking stops it
    // and leaves the view visible.
    private BlinkTimer blinker = new BlinkTimer(new Runnable(){
            @Override
            public final void run() {
                // Ticks before the time view has been found do nothing, and blinkOn keeps its
                // value.
                if(Audio629454.this.currentTimeView != null) {
                    Audio629454.this.currentTimeView.setVisibility(Audio629454.this.blinkOn?View.VISIBLE:View.INVISIBLE);
                    Audio629454.this.blinkOn = !Audio629454.this.blinkOn;
                }
            }
        });
    // Content view of the TRACK_INFO dialog, kept from onCreateDialog so onPrepareDialog and
    // onSaveInstanceState can reach its children.
    private android.view.View trackInfoView;
    // Vertical scroll of the info dialog. onSaveInstanceState records it while the dialog is open,
    // onPrepareDialog reapplies it after filling the description, and showTrackInfo and
    // updateTrackInfoViews reset it to 0 for a new result.
    int trackInfoScrollY;
    // activeColor tints the enabled controls and an active shuffle or repeat indicator;
    // inactiveColor tints the indicators when their mode is off. applyThemeColor replaces both
    // start values.
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private AudioServiceReceiver audioServiceReceiver;
    // Set when the framework asks to retain a non-configuration instance and cleared again in
    // onPause.
    private boolean retainingInstance;
    // Records that the refresh animation was asked for before the refresh menu item existed;
    // onCreateOptionsMenu starts it then, and the flag is saved across recreation.
    private boolean startProgressWhenReady;
    // Whether the options menu keeps the refresh item; true for expandable playlists and saved
    // across recreation.
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // The refresh menu item, or null when the menu was not built yet or the item was removed; the
    // refresh animation expands and collapses its action view.
    private MenuItem refreshItem;
    // Last text given to setTrackTitle, kept even when the title view is missing. It is saved and
    // restored, and several branches compare it with the no_track string to decide whether to
    // overwrite the title.
    private String statusText;
    // Created with the activity, so it posts to the main thread's looper; showTrackInfo and the
    // track-info error paths post their dialog work through it.
    private final Handler handler = new Handler();
    // Track index from the launching intent's "AutoPlayTrack" extra, -1 when none. It is read only
    // on a fresh start and reset to -1 after one play attempt.
    private int autoPlayTrack = -1;
    private int toolbarColor;
    private int displayRotation = -1;

    // Yields "audio_event": the lowercased word followed by "_event".
    private static String buildEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    // Builds the share text for an item. For title "Song", album "A", artist "B" and year "1999"
    // the text is "Song (A, B, 1999)"; with only an artist it is "Song (B)"; with no extra parts
    // the brackets are left out. The result goes into the listening_to format string.
    private String formatNowPlaying(AudioItem aItem) {
        String nowPlaying = "";
        if(aItem != null) {
            String trackTitle = aItem.title;
            if(trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = aItem.album;
                String trackArtist = aItem.artist;
                // The third bracketed part comes from the item's year field.
                String trackShoutcast = aItem.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0?true:false;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0?true:false;
                boolean hasShoutcast = trackShoutcast != null && trackShoutcast.length() > 0?true:false;
                if(hasAlbum || hasArtist || hasShoutcast) {
                    trackTitle += " (";
                    if(hasAlbum) {
                        trackTitle += trackAlbum;
                        if(hasArtist) {
                            trackTitle += ", "+trackArtist;
                        }
                        if(hasShoutcast) {
                            trackTitle += ", "+trackShoutcast;
                        }
                    } else if(hasArtist) {
                        trackTitle += trackArtist;
                        if(hasShoutcast) {
                            trackTitle += ", "+trackShoutcast;
                        }
                    } else if(hasShoutcast) {
                        trackTitle += trackShoutcast;
                    }

                    trackTitle += ")";
                }
                // When hasUrl reports a link, the uri follows after one space, e.g. "Song (A)"
                // then a space then the uri.
                if(aItem.hasUrl()) {
                    if(trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += aItem.uri;
                }
                nowPlaying = trackTitle;
            } else {
                String uri = aItem.uri;
                if(uri != null && uri.length() > 0) {
                    nowPlaying = aItem.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, nowPlaying);
    }

    @Override
    public final void onItemClick(int aPosition) {
        // Negative positions from the adapter are ignored.
        if(aPosition >= 0) {
            this.playTrack(aPosition);
            buildEventKey();
            this.getActivityTitleForAnalytics();
        }
    }

    // Starts a track by index: the playlist's current index moves first, the service receives the
    // playlist and a play intent carrying TRACK_INDEX, and the service is bound if needed. Without
    // an adapter item or a service object only the index changes.
    private void playTrack(int aPosition) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(aPosition);
        }

        // The item is taken from the adapter rather than the playlist, so a list without an
        // adapter sends no play request.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null?(AudioItem)adapter.getItem(aPosition):null;
        if(audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            // startIndex is zeroed and autoplay turned off before the play intent, as in the other
            // places that hand the service a playlist.
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.solretia.son.extra.TRACK_INDEX", aPosition);
            // startService keeps the service running apart from the binding, so playback survives
            // onStop's unbind.
            this.startService(intent);

            // Clearing titleView makes refreshPlaybackUi take its branch that reads the service's
            // now-playing text, and makes setTrackTitle look up the view again.
            this.titleView = null;
            // bindRequested stops onStart from issuing a second bind while this one is pending.
            // When the service is already bound, the UI is refreshed here instead of in
            // onServiceConnected.
            if(!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playbackConnection, BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }

    }

    // On connect, stores the service, redraws the controls, reconciles the activity's playlist
    // with the service's and performs a pending autoplay. onStart, playTrack and onStop decide
    // when it is bound and unbound.
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder aService) {
            ServiceBinder binder = (ServiceBinder)aService;
            Audio629454.this.audioService = (AudioService)binder.serviceRef.get();
            Audio629454.this.serviceBound = true;
            Audio629454.this.refreshPlaybackUi();
            // A service paused on this playlist gets the blinking elapsed time at once, without
            // waiting for a state broadcast.
            if(Audio629454.this.audioService != null && Audio629454.this.isPlayingCurrentPlaylist() && Audio629454.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio629454.this.startBlinking();
            }

            // When the service already holds the same playlist, the activity adopts the service's
            // object so both share one current index and state. When the service holds none or an
            // empty one, the activity's playlist is handed over. A different non-empty playlist in
            // the service is left alone.
            if(Audio629454.this.playlist != null && Audio629454.this.audioService != null) {
                Playlist audioServicePlaylist = Audio629454.this.audioService.getPlaylist();
                if(audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if(Audio629454.this.playlist.isSamePlaylist(audioServicePlaylist)) {
                        Audio629454.this.playlist = audioServicePlaylist;
                        Audio629454.this.audioService.startIndex = 0;
                        Audio629454.this.audioService.setAutoPlay(false);
                        PlaylistAdapter currentAdapter = (PlaylistAdapter)Audio629454.this.recyclerView.getAdapter();
                        if(currentAdapter != null) {
                            currentAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    Audio629454.this.audioService.setPlaylist(Audio629454.this.playlist);
                    Audio629454.this.audioService.startIndex = 0;
                    Audio629454.this.audioService.setAutoPlay(false);
                }

                // autoPlayTrack takes priority over startFromFirst; both are cleared so the play
                // happens once per launch.
                if(Audio629454.this.autoPlayTrack >= 0) {
                    Audio629454.this.playTrack(Audio629454.this.autoPlayTrack);
                    Audio629454.this.autoPlayTrack = -1;
                    Audio629454.this.startFromFirst = false;
                } else if(Audio629454.this.startFromFirst) {
                    Audio629454.this.playTrack(0);
                    Audio629454.this.startFromFirst = false;
                }
            }

            // The indicators are redrawn after connecting because the effective modes fall back to
            // the service's modes when no preferences are available.
            Audio629454.this.updateShuffleIndicator(Audio629454.this.getEffectiveShuffleMode());
            Audio629454.this.updateRepeatIndicator(Audio629454.this.getEffectiveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName aComponentName) {
            // Only serviceBound is cleared here; bindRequested keeps its value until onStop resets
            // both.
            Audio629454.this.serviceBound = false;
        }
    };

    private ServiceHolder cacheHolder;

    // On connect, selects the sqlite cache file, folds the other cache file into it, then runs a
    // CacheSyncTask against the result; on disconnect clears the bound flag and cacheHolder.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder aService) {
            ServiceBinder binder = (ServiceBinder)aService;
            Audio629454.this.cacheService = (AudioCacheService)binder.serviceRef.get();
            Audio629454.this.cacheBound = true;
            // The file is selected before the merge so the merged entries land in it, and the sync
            // task below starts only after both steps.
            Audio629454.this.cacheService.selectFile(Audio629454.Constants.AUDIO_CACHE_SQLITE_FILENAME);
            Audio629454.this.cacheService.mergeAndDelete(Audio629454.Constants.AUDIO_CACHE_LEVELDB_FILENAME);
            // A new task is created per connection because an AsyncTask instance can be executed
            // once.
            Audio629454.this.cacheTask = new CacheSyncTask();
            Audio629454.this.cacheTask.activity = Audio629454.this;
            Audio629454.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName aComponentName) {
            Audio629454.this.cacheBound = false;
            Audio629454.this.cacheHolder = null;
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio629454_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Request code 50 is the write-settings screen opened by showWriteSettingsPrompt. If writing
    // is now allowed and a request is pending, the ringtone flow continues with the storage
    // permission step; if not, the pending request is dropped.
    @Override
    public void onActivityResult(int aRequestCode, int aResultCode, Intent anIntent) {
        switch(aRequestCode) {
        case 50: {
            boolean canWriteSettings = this.canWriteSettings();
            if(canWriteSettings) {
                // Both pending values were stored by showWriteSettingsPrompt before it launched
                // the screen.
                if(this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.permissionRequestCode, this.pendingTrackIndex);
                    break;
                }
                break;
            }
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
        }

        // The superclass receives every result, including code 50.
        super.onActivityResult(aRequestCode, aResultCode, anIntent);
    }

    // Before API 23 writing system settings needs no runtime grant, so true is returned without
    // asking Settings.System.canWrite.
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if(android.os.Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    private int pendingTrackIndex = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Counts the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
    // TelephonyManager also yields true.
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null) {
            if(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    // Dispatches the control buttons by view id. Play, pause and stop go to the service as
    // intents; previous and next go to the service only while it plays this playlist; the shuffle
    // and repeat indicators cycle their modes.
    @Override
    public void onClick(View aView) {
        if(aView != null) {
            int id = aView.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    // The service receives this activity's playlist before the play intent,
                    // replacing whatever playlist it held.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Plays the playlist's current index, or 0 when there is no playlist.
                    // startIndex is reset, but position restore is left as the service has it.
                    intent.putExtra("com.solretia.son.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    intent.putExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    buildEventKey();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    // Pause and stop are sent whenever a service object exists, even if it plays
                    // another playlist.
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                // While the service plays this playlist it performs the skip; otherwise only the
                // local current index moves back and the rows are redrawn so the highlight
                // follows.
                if(this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                // Same split as previous: the service skips when it plays this playlist, otherwise
                // the local index advances with the MANUAL reason and the rows are redrawn.
                if(this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // Two states only: SEQUENTIAL turns into SHUFFLE and any other mode into
                // SEQUENTIAL, each with a confirmation toast.
                if(this.getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing the new mode in a
                // toast.
                Playlist.RepeatMode effectiveRepeatMode = this.getEffectiveRepeatMode();
                switch(effectiveRepeatMode) {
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
                }
            }
        }
    }

    // Wires the controls and list, restores saved dialog and title state, then gets a playlist:
    // built at once from resource arrays, requested from the playlist manager, or left to a
    // manager job already running. Binding to the services waits for onStart.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio629454_activity_title);
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its layout, which onToolbarSwatchReady
            // looks up as R.id.music_controls.
            viewStub.setInflatedId(View.NO_ID);
            if(viewStub.inflate() == null) {
                // If inflation yields no view the stub is hidden instead.
                viewStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached because updatePlayPauseButtons toggles their
        // visibility on every state change.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)this.findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }

        // The layout must supply R.id.recycler; later code calls methods on recyclerView without
        // checking it for null.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.themeStyle == -1) {
            this.themeStyle = AppColors.getDefault(this);
        }

        // This local flag is true when a lookup was in flight at save time, which the field does
        // not record; either flag makes the playlist load with a zero maximum age.
        boolean showingTrackInfo = false;
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restored so isDifferentFromLast keeps comparing against the stream info fetched
            // before recreation.
            this.lastUrl = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.trackInfoItem != null) {
                showingTrackInfo = true;
            }

            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved title goes back into the title view at once, before any service connects.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // Read only on a fresh start, so a recreation does not replay the track.
        if(intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.startFromFirst = false;
        // The manager is not loading or expanding. An expandable list is loaded from its file;
        // otherwise it is built synchronously from the resource arrays.
        if(!Audio629454_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio629454_track_types, R.array.Audio629454_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillisecs;
                // One day is DAY_IN_MILLIS, 86,400,000 ms; when the info dialog was open or a
                // lookup was running the load passes 0 instead.
                if(!this.showingTrackInfo && !showingTrackInfo) {
                    maxAgeMillisecs = android.text.format.DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAgeMillisecs = 0;
                }

                this.loadPlaylist(maxAgeMillisecs);
            } else {
                // A non-expandable playlist is assembled from the four resource arrays under a
                // fixed key, with the effective shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio629454/playlist_1075169_794668_629454";
                Playlist.PlaylistExpander tracksExpander = expander.withResources(this, R.array.Audio629454_track_files, R.array.Audio629454_track_titles, R.array.Audio629454_track_descriptions, R.array.Audio629454_track_types);
                tracksExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksExpander.shuffleMode = this.getEffectiveShuffleMode();
                tracksExpander.repeatMode = this.getEffectiveRepeatMode();
                tracksExpander.ownerClassName = this.getClass().getName();
                this.playlist = tracksExpander.build();
                this.refreshList();
            }
        } else {
            // The manager is busy. On a fresh start the expandable flag is computed here; on
            // recreation the bundle values restored above are kept.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio629454_track_types, R.array.Audio629454_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // An expansion already in progress gets the refresh animation, deferred until the menu
            // exists.
            if(Audio629454_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take colours from the toolbar theme; onToolbarSwatchReady
        // passes a concrete colour later.
        this.applyThemeColor(-1);
    }

    // Sets activeColor and inactiveColor and tints the controls. themeColor -1 means read the
    // active colour from the toolbar theme attribute; if that attribute is missing activeColor
    // keeps its previous value. inactiveColor equals activeColor unless the theme defines its own
    // inactive colour.
    private void applyThemeColor(int themeColor) {
        if(themeColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(toolbarThemeId != 0) {
                themeColor = ThemeUtils.getActiveColor(ThemeUtils.resolveStyle(this, toolbarThemeId));
                this.activeColor = themeColor;
            }
        } else {
            this.activeColor = themeColor;
        }

        this.inactiveColor = this.activeColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(toolbarThemeId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveStyle(this, toolbarThemeId), this.activeColor);
        }

        ImageView view = (ImageView)this.findViewById(R.id.play);
        if(view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)this.findViewById(R.id.pause);
        if(view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.activeColor);
        }

        view = (ImageView)this.findViewById(R.id.prev);
        if(view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)this.findViewById(R.id.next);
        if(view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators start with the inactive tint; updateShuffleIndicator
        // and updateRepeatIndicator apply the active tint when their mode is on.
        view = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(view != null) {
            view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(view != null) {
            view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)this.findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(this.activeColor);
        }

    }

    // Creates the two managed dialogs. The framework calls this once per id and keeps the dialog,
    // so per-display content belongs in onPrepareDialog.
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
        case Dialogs.TRACK_INFO: {
            // The inflated view is stored so onPrepareDialog can fill it each time the dialog is
            // shown.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return (new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                        @Override
                        public final void onClick(DialogInterface anInterface, int anInt) {
                            // OK and cancel both clear showingTrackInfo, so a later recreation
                            // does not treat the dialog as open.
                            Audio629454.this.showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener(){
                        @Override
                        public final void onCancel(DialogInterface anInterface) {
                            Audio629454.this.showingTrackInfo = false;
                        }
                    }).create());
        }
        case Dialogs.GETTING_TRACK_INFO_PROGRESS: {
            ProgressDialog trackInfoDialog = new ProgressDialog(this);
            trackInfoDialog.setMessage(this.getString(R.string.getting_track_info));
            trackInfoDialog.setIndeterminate(true);
            trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public final void onCancel(DialogInterface anInterface) {
                        // Cancelling the spinner stops the lookup and clears its item;
                        // removeDialog drops the cached instance so the next request builds a
                        // fresh one.
                        if(Audio629454.this.trackInfoTask != null) {
                            Audio629454.this.trackInfoTask.cancel(true);
                            Audio629454.this.trackInfoTask = null;
                            Audio629454.this.trackInfoItem = null;
                            Audio629454.this.removeDialog(Dialogs.GETTING_TRACK_INFO_PROGRESS);
                        }
                    }
                });
            return trackInfoDialog;
        }
        default: {
            return super.onCreateDialog(id);
        }
        }
    }

    // Inflates the options menu and trims it: share is kept as an always-visible action only when
    // shareInMenu is true, and refresh is kept only when needRefreshAction is true.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            // A refresh animation requested before the menu existed is started now that the item
            // is available.
            if(this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    // Cancels a running lookup so it does not report to a destroyed activity, and drops the
    // service reference.
    @Override
    public void onDestroy() {
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is reloaded into the same container once the superclass has handled the
        // delayed load.
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem anItem) {
        boolean handled = false;
        switch(anItem.getItemId()) {
        // This screen offers no jump to the current track; selecting it shows a notice.
        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        case R.id.refresh: {
            // List position is saved before expansion replaces the playlist, so refreshList can
            // scroll back to it.
            this.saveListState();
            this.expandPlaylist();
            buildEventKey();
            this.getActivityTitleForAnalytics();
            handled = true;
            break;
        }
        case R.id.share: {
            // Share text comes from the service's current track when it has one, otherwise from
            // the playlist's current item, otherwise from the app name.
            String nowPlaying = "";
            if(this.audioService != null && this.audioService.hasTrack()) {
                String trackInfo = this.audioService.getNowPlayingText();
                // The service's text is used when non-empty and not the no_track placeholder; the
                // current item's uri follows after a space.
                if(trackInfo != null && trackInfo.length() > 0 && !trackInfo.equals(this.getString(R.string.no_track))) {
                    nowPlaying = this.getString(R.string.listening_to, trackInfo);
                }

                AudioItem audioItem = this.audioService.getCurrentItem();
                if(audioItem != null && audioItem.hasUrl()) {
                    if(nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying+" ";
                    }

                    nowPlaying = nowPlaying+audioItem.uri;
                }
            } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                nowPlaying = this.formatNowPlaying(this.playlist.getCurrentItem());
            }

            // With nothing else available the text names the app through AppColors.getName.
            String shareText = nowPlaying.length() == 0?this.getString(R.string.listening_to, AppColors.getName(this, this.themeStyle)):nowPlaying;

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            this.startActivity(shareIntent);
            handled = true;
            break;
        }
        // The shuffle items leave handled false, so the superclass also receives them after the
        // mode changes.
        case R.id.shuffle_mode_off: {
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        }
        case R.id.shuffle_mode_on: {
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        }
        case R.id.repeat_mode_off: {
            // Without a playlist the repeat items change nothing and fall through to the
            // superclass.
            if(this.playlist == null) {
                break;
            }
            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
            break;
        }
        case R.id.repeat_mode_single: {
            if(this.playlist == null) {
                break;
            }
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
            break;
        }
        case R.id.repeat_mode_all: {
            if(this.playlist == null) {
                break;
            }
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
            break;
        }
        case R.id.stop: {
            if(this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }

            handled = true;
            break;
        }
        }

        if(!handled) {
            handled = super.onOptionsItemSelected(anItem);
        }

        return handled;
    }

    // Saves the list scroll and the playlist's state whenever the activity leaves the foreground.
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retainingInstance = false;
    }

    // Runs before each display of a managed dialog. For TRACK_INFO it copies the track fields into
    // the views; for the progress dialog it starts the matching metadata lookup, and the lookup's
    // result later calls showTrackInfo.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == Dialogs.TRACK_INFO && this.showingTrackInfo && this.trackInfoView != null) {
            boolean visible = true;
            TextView trackTitleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(trackTitleView != null) {
                // An empty title shows the track_has_no_title text instead of a blank line.
                String trackTitle = this.trackTitle != null && this.trackTitle.length() > 0?this.trackTitle:this.getString(R.string.track_has_no_title);
                trackTitleView.setText(trackTitle);
            }

            // The five sections below share one pattern: heading, divider line and text are shown
            // with the value when it is non-empty, otherwise all three are GONE. The album, year
            // and shoutcast sections reuse the artist section's variables.
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView trackArtistView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackArtist == null || this.trackArtist.length() <= 0) {
                visible = false;
            }

            if(visible) {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if(artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if(trackArtistView != null) {
                    trackArtistView.setText(this.trackArtist);
                    trackArtistView.setVisibility(View.VISIBLE);
                }
            } else {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if(artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }

                if(trackArtistView != null) {
                    trackArtistView.setVisibility(View.GONE);
                }
            }

            visible = true;
            artistHeading = this.trackInfoView.findViewById(R.id.album_heading);
            artistLine = this.trackInfoView.findViewById(R.id.album_line);
            trackArtistView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackAlbum == null || this.trackAlbum.length() <= 0) {
                visible = false;
            }

            if(visible) {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if(artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if(trackArtistView != null) {
                    trackArtistView.setText(this.trackAlbum);
                    trackArtistView.setVisibility(View.VISIBLE);
                }
            } else {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if(artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }

                if(trackArtistView != null) {
                    trackArtistView.setVisibility(View.GONE);
                }
            }

            visible = true;
            artistHeading = this.trackInfoView.findViewById(R.id.year_heading);
            artistLine = this.trackInfoView.findViewById(R.id.year_line);
            trackArtistView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackYear == null || this.trackYear.length() <= 0) {
                visible = false;
            }

            if(visible) {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if(artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if(trackArtistView != null) {
                    trackArtistView.setText(this.trackYear);
                    trackArtistView.setVisibility(View.VISIBLE);
                }
            } else {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if(artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }

                if(trackArtistView != null) {
                    trackArtistView.setVisibility(View.GONE);
                }
            }

            visible = true;
            artistHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            artistLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            trackArtistView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackShoutcast == null || this.trackShoutcast.length() <= 0) {
                visible = false;
            }

            if(visible) {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if(artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if(trackArtistView != null) {
                    trackArtistView.setText(this.trackShoutcast);
                    trackArtistView.setVisibility(View.VISIBLE);
                }
            } else {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if(artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }

                if(trackArtistView != null) {
                    trackArtistView.setVisibility(View.GONE);
                }
            }

            visible = true;
            artistHeading = this.trackInfoView.findViewById(R.id.description_heading);
            artistLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView trackDescriptionView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackDescription == null || this.trackDescription.length() <= 0) {
                visible = false;
            }

            if(visible) {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if(artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if(trackDescriptionView != null) {
                    trackDescriptionView.setText(this.trackDescription);
                    trackDescriptionView.setVisibility(View.VISIBLE);
                    // The scroll is posted because the ScrollView has not laid out the new text
                    // yet; scrolling at once would be limited by the old content height.
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null) {
                        scrollView.post(new Runnable(){
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio629454.this.trackInfoScrollY);
                                }
                            });
                    }
                }
            } else {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if(artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }

                if(trackDescriptionView != null) {
                    trackDescriptionView.setVisibility(View.GONE);
                }
            }
        } else if(id == Dialogs.GETTING_TRACK_INFO_PROGRESS) {
            // Chooses the lookup by item type: live streams ask the stream for its info, assets
            // are read through a file descriptor, and other items are read from their uri.
            AudioItem audioItem = this.trackInfoItem;
            if(audioItem != null) {
                if(audioItem.type.isLiveStream()) {
                    // A stream whose uri differs from lastUrl is queried; otherwise the dialog
                    // shows the item with empty stream info.
                    if(this.isDifferentFromLast(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        TrackLoadListener loadListener = new TrackLoadListener(this, audioItem);
                        StreamInfoLoader shoutcastTask = new StreamInfoLoader(loadListener);
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                    } else {
                        this.showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    this.trackInfoItem = audioItem;
                    TrackInfoCallback taskCallback = new TrackInfoCallback(this, audioItem);
                    TrackInfoTask metadataTask;
                    if(audioItem.isAsset()) {
                        metadataTask = new AssetMetadataTask(taskCallback);
                        this.trackInfoTask = metadataTask;

                        try {
                            String filename = audioItem.uri;
                            // The playlist folder is prefixed when set: folder "music" and uri
                            // "a.mp3" give "music/a.mp3"; a null or empty folder leaves "a.mp3".
                            String assetFolder = this.playlist != null ? this.playlist.folder : null;
                            if(assetFolder != null && !"".equals(assetFolder)) {
                                filename = assetFolder+"/"+filename;
                            }

                            AssetFileDescriptor assetFileDescriptor = this.getAssets().openFd(filename);
                            metadataTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if(this.handler != null) {
                                this.handler.post(new ShowTrackInfoTask(this, audioItem));
                            }
                        }
                    } else {
                        metadataTask = new UrlMetadataTask(taskCallback);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new TrackInfoErrorTask(this));
            }
        }

    }

    // Checks the shuffle and repeat submenu items that match the effective modes each time the
    // menu is shown.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleMenuItem != null) {
            SubMenu shuffleModeSubMenu = shuffleMenuItem.getSubMenu();
            if(shuffleModeSubMenu != null) {
                int checkedItemId;

                Playlist.ShuffleMode effectiveShuffleMode = this.getEffectiveShuffleMode();
                if(effectiveShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedItemId = R.id.shuffle_mode_off;
                } else {
                    checkedItemId = R.id.shuffle_mode_on;
                }

                MenuItem item = shuffleModeSubMenu.findItem(checkedItemId);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatMenuItem.getSubMenu();
            if(repeatModeSubMenu != null) {
                int checkedItemId;

                Playlist.RepeatMode effectiveRepeatMode = this.getEffectiveRepeatMode();
                switch(effectiveRepeatMode) {
                case ONE_TRACK: {
                    checkedItemId = R.id.repeat_mode_single;
                    break;
                }
                case ALL_TRACKS: {
                    checkedItemId = R.id.repeat_mode_all;
                    break;
                }
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off item.
                default: {
                    checkedItemId = R.id.repeat_mode_off;
                    break;
                }
                }

                MenuItem item = repeatModeSubMenu.findItem(checkedItemId);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Request codes 1, 2 and 3 are the context menu groups; they map to sound types 1, 2 and 4,
    // the ringtone, notification and alarm names in getSoundTypeName.
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
        switch(requestCode) {
        case 1: {
            // An empty grantResults array, as for an interrupted request, is treated as a denial.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.startSetRingtone(this.pendingTrackIndex, 1);
            }

            break;
        }
        case 2: {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.startSetRingtone(this.pendingTrackIndex, 2);
            }

            break;
        }
        case 3: {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.startSetRingtone(this.pendingTrackIndex, 4);
            }

            break;
        }
        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        }

        // The pending request is cleared after any result, granted or not.
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    // Second step of setting a sound, after write settings is allowed: it needs
    // WRITE_EXTERNAL_STORAGE. If granted, the sound is set at once; otherwise the system request
    // uses type as its request code, so onRequestPermissionsResult can tell the kinds apart.
    private void setRingtoneWithPermission(int type, int aPosition) {
        this.permissionRequestCode = type;
        this.pendingTrackIndex = aPosition;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a confirmation dialog explains the need first
            // and its OK button issues the request.
            if(android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){
                    @Override
                    public final void onClick(DialogInterface anInterface, int aWhich) {
                        switch(aWhich) {
                        // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE;
                        // anything but OK drops the pending request.
                        case -1: {
                            android.support.v4.app.ActivityCompat.requestPermissions(Audio629454.this,new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio629454.this.permissionRequestCode);
                            break;
                        }
                        case -2: {
                            Audio629454.this.permissionRequestCode = -1;
                            Audio629454.this.pendingTrackIndex = -1;
                            break;
                        }
                        default: {
                            Audio629454.this.permissionRequestCode = -1;
                            Audio629454.this.pendingTrackIndex = -1;
                            break;
                        }
                        }

                    }
                },new DialogInterface.OnCancelListener(){
                    @Override
                    public final void onCancel(DialogInterface anInterface) {
                        Audio629454.this.permissionRequestCode = -1;
                        Audio629454.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                android.support.v4.app.ActivityCompat.requestPermissions(this,new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },type);
            }
        } else {
            // Group 3 becomes sound type 4 here, as in onRequestPermissionsResult.
            switch(type) {
            case 1: {
                this.startSetRingtone(aPosition, 1);
                break;
            }
            case 2: {
                this.startSetRingtone(aPosition, 2);
                break;
            }
            case 3: {
                this.startSetRingtone(aPosition, 4);
                break;
            }
            default: {
                break;
            }
            }

            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    // First step when writing system settings is not allowed: stores the pending request and asks
    // to open this app's write-settings page; onActivityResult continues with request code 50.
    private void showWriteSettingsPrompt(int aRequestCode, int aTrackIndex) {
        this.permissionRequestCode = aRequestCode;
        this.pendingTrackIndex = aTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){
            @Override
            public final void onClick(DialogInterface anInterface, int aWhich) {
                switch(aWhich) {
                case -1: {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package uri makes the settings screen open directly on this app's entry.
                    intent.setData(Uri.parse("package:com.solretia.son"));
                    Audio629454.this.startActivityForResult(intent, 50);
                    break;
                }
                case -2: {
                    Audio629454.this.permissionRequestCode = -1;
                    Audio629454.this.pendingTrackIndex = -1;
                    break;
                }
                default: {
                    Audio629454.this.permissionRequestCode = -1;
                    Audio629454.this.pendingTrackIndex = -1;
                    break;
                }
                }

            }
        },new DialogInterface.OnCancelListener(){
            @Override
            public final void onCancel(DialogInterface anInterface) {
                Audio629454.this.permissionRequestCode = -1;
                Audio629454.this.pendingTrackIndex = -1;
            }
        });
    }

    // Both buttons share one listener, which tells them apart by the which argument; the cancel
    // listener covers back presses and outside taps.
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // True when a service object exists and isSamePlaylist reports that it holds this activity's
    // playlist; controls, receivers and seek handling act only then.
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    // Refreshes an expandable playlist after the activity returns from the background: an expanded
    // status triggers a new expansion, a saved status a load with a one-day maximum age, and other
    // statuses do nothing.
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio629454_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = android.text.format.DateUtils.DAY_IN_MILLIS;
                this.loadPlaylist(maxAgeMillisecs);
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

    // Marks that the activity is being recreated with retained state; onPause clears the mark.
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Writes the keys onCreate reads back. The in-flight lookup item is written only when present,
    // and the dialog scroll only when the dialog is open and its scroll view exists; otherwise
    // onCreate reads the default 0.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    // Binds the services and registers the three local receivers, then redraws the controls.
    // onStop reverses each step, so the receivers and binding live from start to stop.
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds only once. bindRequested stays true until onStop unbinds the service.
        if(!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.solretia.son.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, BIND_AUTO_CREATE);
            // The cache service is bound under the same guard, and onStop unbinds both together.
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and sets
        // the field back to null.
        if(this.audioServiceReceiver == null) {
            IntentFilter commandFilter = new IntentFilter("com.solretia.son.broadcast.STATE_CHANGED");
            commandFilter.addAction("com.solretia.son.broadcast.NOW_PLAYING_TEXT_CHANGED");
            commandFilter.addAction("com.solretia.son.broadcast.POSITION_CHANGED");
            commandFilter.addAction("com.solretia.son.broadcast.TRACK_CHANGED");
            commandFilter.addAction("com.solretia.son.broadcast.ERROR");
            commandFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, commandFilter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter commandFilter = new IntentFilter("com.solretia.son.SetRingtoneService.RINGTONE_SET");
            commandFilter.addAction("com.solretia.son.SetRingtoneService.ERROR");
            commandFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, commandFilter);
            }
        }


        if(this.playlistReceiver == null) {
            IntentFilter commandFilter = new IntentFilter("com.solretia.son.Audio629454.PlaylistManager.broadcast.PLAYLIST_LOADED");
            commandFilter.addAction("com.solretia.son.Audio629454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            commandFilter.addAction("com.solretia.son.Audio629454.PlaylistManager.broadcast.PLAYLIST_SAVED");
            commandFilter.addAction("com.solretia.son.Audio629454.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            commandFilter.addAction("com.solretia.son.Audio629454.PlaylistManager.broadcast.ERROR");
            commandFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, commandFilter);
            }
        }

        // With no connected service this shows the idle state; a service object left from before
        // onStop is used as it is until the connection callback runs.
        this.refreshPlaybackUi();
    }

    // Saves an expandable playlist, cancels the cache sync, unbinds both services, unregisters the
    // receivers and stops view animations.
    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is written out when the activity stops, unless the manager is
        // saving or expanding.
        if(this.playlistExpandable && !Audio629454_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // Cancelling the sync stops its loop between items, and onPostExecute skips the list
        // refresh for a cancelled task.
        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinding uses the same condition that guarded binding, so a pending bind is also
        // released.
        if(this.serviceBound || this.bindRequested) {
            this.unbindService(this.playbackConnection);
            this.unbindService(this.cacheConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }


        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // seekBar is set to null so the progress updater stops rescheduling itself, and titleView
        // so the next start looks it up again.
        this.stopBlinking();
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    // -1 for toolbarColor means no swatch colour, and the controls bar keeps its background;
    // textColor -1 makes applyThemeColor fall back to the theme.
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if(toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControlsContainer = (LinearLayout)this.findViewById(R.id.music_controls);
            if(musicControlsContainer != null) {
                musicControlsContainer.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    // Builds the row menu. Each item's id is the playlist position and its group id selects the
    // action in onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
    // Invalid positions produce an empty menu.
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with telephony.
            if(this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    // Reads the playlist position from the item id and the action from the group id. Unknown
    // groups and id -1 go to the superclass.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int playlistIndex = item.getItemId();
        if(playlistIndex != -1) {
            int groupId = item.getGroupId();
            switch(groupId) {
            // Shares the formatted text of the chosen row; a missing item or playlist shows a
            // toast instead.
            case 4: {
                if(this.shareEnabled) {
                    Intent shareIntent = null;
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(playlistIndex);
                        if(audioItem != null) {
                            String nowPlaying = this.formatNowPlaying(audioItem);
                            if(nowPlaying.length() == 0) {
                                nowPlaying = this.getString(R.string.listening_to, AppColors.getName(this, this.themeStyle));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            }
            // Ringtone, notification and alarm share one path: write-settings access is checked
            // first, then setRingtoneWithPermission handles the storage permission.
            case 1: {
                if(!this.ringtoneEnabled) {
                    break;
                }
                if(this.canWriteSettings()) {
                    this.setRingtoneWithPermission(1, playlistIndex);
                    break;
                }
                this.showWriteSettingsPrompt(1, playlistIndex);
                break;
            }
            case 2: {
                if(!this.notificationEnabled) {
                    break;
                }
                if(this.canWriteSettings()) {
                    this.setRingtoneWithPermission(2, playlistIndex);
                    break;
                }
                this.showWriteSettingsPrompt(2, playlistIndex);
                break;
            }
            case 3: {
                if(!this.alarmEnabled) {
                    break;
                }
                if(this.canWriteSettings()) {
                    this.setRingtoneWithPermission(3, playlistIndex);
                    break;
                }
                this.showWriteSettingsPrompt(3, playlistIndex);
                break;
            }
            // Stores the item and shows the progress dialog; onPrepareDialog then starts the
            // lookup.
            case 6: {
                if(this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(playlistIndex);
                    if(audioItem != null) {
                        this.trackInfoItem = audioItem;
                        this.showDialog(Dialogs.GETTING_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            }
            // Queues a download without autoplay, directly on the bound cache service or through a
            // DOWNLOAD intent when it is not bound. Live streams and non-cacheable items are
            // skipped.
            case 12: {
                if(this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(playlistIndex);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if(this.cacheService == null) {
                            Intent audioIntent = new Intent("com.solretia.son.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            audioIntent.putExtra("com.solretia.son.extra.FROM_URI", audioItem.uri);
                            audioIntent.putExtra("com.solretia.son.extra.AUTOPLAY", false);
                            this.startService(audioIntent);
                        } else {
                            this.cacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it the choice does nothing.
            case 13: {
                if(this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(playlistIndex);
                    if(audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Downloads the item and plays it when done: a PendingIntent wraps a play intent for
            // this position, plus a second PendingIntent that reloads the saved playlist, so the
            // service can start the track after the activity is gone.
            case 11: {
                if(this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(playlistIndex);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Separate request codes from IdGenerator keep each PendingIntent
                        // distinct from earlier ones built for the same intent.
                        int playRequestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent audioIntent = new Intent("com.solretia.son.audio.action.PLAY", null, this, AudioService.class);
                        audioIntent.putExtra("com.solretia.son.extra.TRACK_INDEX", playlistIndex);
                        audioIntent.putExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null) {
                            // The playlist id and manager prefix let the service match the
                            // download to this playlist.
                            audioIntent.putExtra("com.solretia.son.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        audioIntent.putExtra("com.solretia.son.extra.PLAYLIST_MANAGER_PREFIX", Audio629454_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            audioIntent.putExtra("com.solretia.son.extra.TITLE", title);
                        }

                        Intent playlistManagerIntent = Audio629454_PlaylistManager.createLoadIntent(this, Constants.AUDIO_PLAYLIST_LEVELDB_FILENAME);
                        PendingIntent playlistLoaderPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistManagerIntent, 0);
                        audioIntent.putExtra("com.solretia.son.extra.PLAYLIST_LOAD_INTENT", playlistLoaderPendingIntent);
                        // A null PendingIntent means the play request cannot be built, and a toast
                        // reports it.
                        PendingIntent onDownloadedPlayIntent = PendingIntent.getService(this, playRequestCode, audioIntent, 0);
                        if(onDownloadedPlayIntent != null) {
                            // The bound cache service receives the request directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
                            if(this.cacheService != null) {
                                this.cacheService.requestDownload(audioItem.uri, false, true, onDownloadedPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.solretia.son.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.solretia.son.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.solretia.son.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.solretia.son.extra.AUTOPLAY_INTENT", onDownloadedPlayIntent);
                                this.startService(downloadIntent);
                            }

                            buildEventKey();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Removes the cached copy, through the bound service or a DELETE intent.
            case 19: {
                if(this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(playlistIndex);
                    if(audioItem != null) {
                        if(this.cacheService == null) {
                            Intent audioIntent = new Intent("com.solretia.son.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            audioIntent.putExtra("com.solretia.son.extra.FROM_URI", audioItem.uri);
                            this.startService(audioIntent);
                        } else {
                            this.cacheService.deleteCached(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Both groups play the chosen track.
            case 14:
            case 15: {
                this.playTrack(playlistIndex);
                buildEventKey();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause acts only when the row is the current track of the playlist the service is
                // playing.
                if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(playlistIndex)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                // Stop follows the same rule as pause.
                if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(playlistIndex)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 18: {
                // Resets the saved position to 0: the current track of the service's playlist is
                // also seeked to 0, and the cache value keyed by getItemKey is zeroed when the
                // cache service is bound. Rows are redrawn after a change.
                boolean hasCurrent = false;
                RecyclerView.Adapter adapter = null;
                if(this.audioService != null && this.playlist != null) {
                    if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(playlistIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if(this.cacheService != null) {
                            String track = this.playlist.getItemKey(playlistIndex);
                            this.cacheService.setItemValue(track, 0);
                        }
                        hasCurrent = true;
                    } else if(this.cacheService != null) {
                        String track = this.playlist.getItemKey(playlistIndex);
                        this.cacheService.setItemValue(track, 0);
                        hasCurrent = true;
                    }

                    if(hasCurrent) {
                        adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
            }
        } else {
            handled = false;
        }

        if(handled) {
            return true;
        }

        return super.onContextItemSelected(item);
    }

    // True only for a non-null path different from lastUrl: with lastUrl null, "x" gives true; a
    // null path gives false. It changes no state.
    private boolean isDifferentFromLast(String path) {
        boolean isDifferent = false;
        if(path != null && !path.equals(this.lastUrl)) {
            isDifferent = true;
        }
        return isDifferent;
    }

    // Asks the playlist manager to rebuild the playlist from the resource arrays and save it to
    // the playlist file, and starts the refresh animation. The result arrives as a
    // PLAYLIST_EXPANDED or ERROR broadcast.
    private void expandPlaylist() {
        Intent intent = new Intent("com.solretia.son.Audio629454.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio629454_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio629454/playlist_1075169_794668_629454";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = this.getEffectiveShuffleMode();
        expander.repeatMode = this.getEffectiveRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // The manager receives an empty playlist carrying the key, modes and owner; the expansion
        // fills it from the array ids in the intent.
        Audio629454_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.solretia.son.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629454_track_files);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629454_track_titles);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629454_track_descriptions);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629454_track_types);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", Constants.AUDIO_PLAYLIST_LEVELDB_FILENAME);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);
        this.startRefreshAnimation();
    }

    // Shuffle and repeat modes live in this named preferences file; the list scroll uses the
    // activity's own preferences from getPreferences.
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.solretia.son.AudioActivity", 0);
    }

    // Saved preferences win. Because the read supplies OFF as its default, the playlist's and
    // service's modes are consulted only when no preferences object is available.
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = this.readSavedRepeatMode();
        if(repeatMode == null) {
            if(this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = this.getPrefs();
        if(settings != null) {
            String repeatModeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        return repeatMode;
    }

    // Shows the current playlist: the adapter is created on first use and later just given the new
    // playlist, the list scrolls to the saved row, and a pending autoplay runs when the service
    // allows it.
    private void refreshList() {
        if(this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio629454));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }


        this.restoreListScroll();
        if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayTrack >= 0) {
                boolean playingCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Autoplay starts the track only if the service is stopped, or paused on another
                // playlist, so a running track is not interrupted; the request is cleared either
                // way.
                if(this.audioService.isStopped() || (this.audioService.isPaused() && !playingCurrentPlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
                this.startFromFirst = false;
            } else if(this.startFromFirst) {
                boolean playingCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || (this.audioService.isPaused() && !playingCurrentPlaylist)) {
                    this.playTrack(0);
                }

                this.startFromFirst = false;
            }
        }
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.readSavedShuffleMode();
        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = this.getPrefs();
        if(settings != null) {
            String shuffleModeName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        return shuffleMode;
    }

    // Asks the manager to load the saved playlist file no older than the given age; the outcome
    // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.solretia.son.Audio629454.PlaylistManager.action.LOAD", null, this, Audio629454_PlaylistManager.class);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", Constants.AUDIO_PLAYLIST_LEVELDB_FILENAME);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        this.startService(intent);
    }

    private void restoreListScroll() {
        SharedPreferences settings = this.getPreferences(0);
        if(settings != null) {
            // Without a saved index the list scrolls to row 0.
            int index = settings.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }

        }
    }

    // Stores the first fully visible row, plus the playlist's playback state name and current
    // index when a playlist exists. No fully visible row, -1, is saved as 0. commit writes
    // synchronously.
    private void saveListState() {
        if(this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1) {
                index = 0;
            }

            SharedPreferences settings = this.getPreferences(0);
            if(settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name())
                        .putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }

            }
        }
    }

    // One Toast is reused so a new message replaces the shown one instead of queueing; null and
    // empty messages, as passed by the menu shuffle items, show nothing.
    private void showToast(String aMessage) {
        if(aMessage != null && aMessage.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(aMessage);
                this.toast.show();
            }
        }
    }

    // SEQUENTIAL resets the shuffle drawable and tints it inactiveColor; SHUFFLE keeps the
    // drawable and tints it activeColor.
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(imageButton != null) {
            int ic_shuffle_black_24dp;
            int imageResId = R.drawable.ic_shuffle_black_24dp;
            switch(shuffleMode) {
            case SEQUENTIAL: {
                int color = this.inactiveColor;
                imageButton.setImageDrawable(this.getResources().getDrawable(imageResId));
                ic_shuffle_black_24dp = color;
                break;
            }
            case SHUFFLE: {
                int color = this.activeColor;
                ic_shuffle_black_24dp = color;
                break;
            }
            default: {
                int color = this.inactiveColor;
                imageButton.setImageDrawable(this.getResources().getDrawable(imageResId));
                imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
            }
            }

            imageButton.setColorFilter(ic_shuffle_black_24dp, PorterDuff.Mode.SRC_IN);
        }
    }

    // OFF shows the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in
    // activeColor, and ALL_TRACKS the plain icon in activeColor.
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            int ic_repeat_black_24dp;
            int imageResId;
            switch(repeatMode) {
            case OFF: {
                imageResId = R.drawable.ic_repeat_black_24dp;
                int color = this.inactiveColor;
                repeatIndicator.setImageDrawable(this.getResources().getDrawable(imageResId));
                ic_repeat_black_24dp = color;
                break;
            }
            case ONE_TRACK: {
                imageResId = R.drawable.ic_repeat_one_black_24dp;
                int color = this.activeColor;
                repeatIndicator.setImageDrawable(this.getResources().getDrawable(imageResId));
                ic_repeat_black_24dp = color;
                break;
            }
            case ALL_TRACKS: {
                imageResId = R.drawable.ic_repeat_black_24dp;
                int color = this.activeColor;
                repeatIndicator.setImageDrawable(this.getResources().getDrawable(imageResId));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                ic_repeat_black_24dp = color;
                break;
            }
            default: {
                imageResId = R.drawable.ic_repeat_black_24dp;
                int color = this.inactiveColor;
                repeatIndicator.setImageDrawable(this.getResources().getDrawable(imageResId));
                repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
            }
            }

            repeatIndicator.setColorFilter(ic_repeat_black_24dp, PorterDuff.Mode.SRC_IN);
        }
    }

    // Applies the mode to this playlist and to the service's playlist, reshuffling on SHUFFLE,
    // then updates the indicator, stores the mode and shows the message.
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if(this.audioService != null) {
            audioServicePlaylist = this.audioService.getPlaylist();
        }

        if(audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean different = true;
                if(this.playlist != null) {
                    // When the service holds the same object, it was reshuffled above and
                    // hasSameOrder matches, so it is not shuffled a second time.
                    different = !audioServicePlaylist.hasSameOrder(this.playlist);
                }

                if(different) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences settings = this.getPrefs();
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                // Stored under "PLAYLIST_MODE", which readSavedShuffleMode reads back.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        this.showToast(message);
    }

    // Applies the repeat mode to the service and the playlist, updates the indicator, stores the
    // mode under "REPEAT_MODE" and shows the message.
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences settings = this.getPrefs();
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        this.showToast(message);
    }

    // Hands the playlist to the manager through its static slot before sending SAVE, so the
    // service writes this exact object; the PLAYLIST_SAVED reply is ignored.
    private void savePlaylist() {
        Intent intent = new Intent("com.solretia.son.Audio629454.PlaylistManager.action.SAVE", null, this, Audio629454_PlaylistManager.class);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", Constants.AUDIO_PLAYLIST_LEVELDB_FILENAME);
        Audio629454_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Moves the current position of a newly loaded playlist to the track the service is playing, then hands it to the service.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = this.audioService.getPlaylist();
            if(audioServicePlaylist != null) {
                Playlist.prepare();
                // The service's position is realigned only when isEqualTo reports that the
                // service holds a different object than this.playlist. If it already holds
                // this.playlist, only the player state below is copied before the new list is
                // handed over.
                if(!audioServicePlaylist.isEqualTo((Object)this.playlist)) {
                    if(!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A service playing a different playlist keeps it, and the new list is not
                        // handed over.
                        return;
                    }

                    int servicePlaylistPosition = audioServicePlaylist.getCurrentIndex();
                    // If the service's index is unset or points at another item, the service's
                    // current item is searched in the new list by item, then by uri. E.g. a track
                    // at index 3 in the old list and index 5 in the new list makes index 5
                    // current.
                    if(servicePlaylistPosition == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(servicePlaylistPosition), this.audioService.getCurrentItem())) {
                        AudioItem serviceAudioItem = this.audioService.getCurrentItem();
                        if(serviceAudioItem != null) {
                            servicePlaylistPosition = newPlaylist.indexOf(serviceAudioItem);
                            if(servicePlaylistPosition == -1) {
                                servicePlaylistPosition = newPlaylist.indexOfUrl(serviceAudioItem.uri);
                            }
                        } else {
                            servicePlaylistPosition = -1;
                        }
                    }

                    // A track not found gives -1, and the new list keeps its own current index.
                    if(newPlaylist.isValidIndex(servicePlaylistPosition)) {
                        newPlaylist.setCurrentIndex(servicePlaylistPosition);
                    }
                }

                // Copies the service's playback state so the new list's playbackState matches what
                // the service reports.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            // Reached whenever the service is bound and the new list exists, including when the
            // service had no playlist. startIndex is reset together with every setPlaylist call
            // in this class.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    // Expands the refresh item's action view when the menu exists; otherwise records the request
    // for onCreateOptionsMenu.
    private void startRefreshAnimation() {
        boolean startWhenReady = true;
        if(this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            startWhenReady = false;
        }

        this.startProgressWhenReady = startWhenReady;
    }

    private void stopRefreshAnimation() {
        if(this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }

        // The deferred request is cleared too, so a later menu build does not restart the
        // animation.
        this.startProgressWhenReady = false;
    }

    // Sets the chosen track as ringtone, notification or alarm through SetRingtoneService after
    // several checks: external storage mounted, playlist present, valid index, not a live stream,
    // and telephony when the type is 1. A toast names the failed check.
    private void startSetRingtone(int aTrackIndex, int aSoundType) {
        if(isExternalStorageMounted()) {
            if(this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(aTrackIndex)?this.playlist.getItem(aTrackIndex):null;
                if(audioItem != null) {
                    if(audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(aSoundType)}), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Telephony matters only for type 1; notification and alarm sounds are set on
                    // any device.
                    if(this.hasTelephony() || aSoundType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.solretia.son.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.solretia.son.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.solretia.son.SetRingtoneService.RINGTONE_TYPE", aSoundType);
                        this.startService(intent);
                        return;
                    }
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(aSoundType)}), Toast.LENGTH_LONG).show();
    }

    // Maps sound type 1, 2 or 4 to its display name; any other value throws
    // IllegalArgumentException.
    private String getSoundTypeName(int soundType) {
        int stringId;
        switch(soundType) {
        case 1: {
            stringId = R.string.ringtone;
            break;
        }
        case 2: {
            stringId = R.string.notification_sound;
            break;
        }
        case 4: {
            stringId = R.string.alarm_sound;
            break;
        }
        default: {
            throw new IllegalArgumentException("Invalid type: "+soundType);
        }
        }

        return this.getString(stringId);
    }

    // The view is looked up once and then reused; without it the text is dropped.
    private void setCurrentTimeText(String aText) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(aText);
        }
    }

    private void setTotalTimeText(String aText) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(aText);
        }
    }

    // The text is recorded in statusText even when no title view is found, so it survives
    // onSaveInstanceState.
    private void setTrackTitle(String aText) {
        this.statusText = aText;
        if(this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.titleView != null) {
            this.titleView.setText(aText);
        }
    }

    // Updates the seek bar and elapsed time, then reposts itself one second later while the
    // service is playing. It stops when playback stops, the service is gone or seekBar is null,
    // which onStop sets.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Audio629454.this.audioService != null) {
                if(Audio629454.this.seekBar != null) {
                    int currentPosition = Audio629454.this.audioService.getPosition();
                    // -1 means no position yet, and the label reads "0:00".
                    if(currentPosition == -1) {
                        Audio629454.this.seekBar.setProgress(currentPosition);
                        Audio629454.this.setCurrentTimeText("0:00");
                    } else {
                        Audio629454.this.seekBar.setProgress(currentPosition);
                        String currentTimeValue = TimeFormat.format(currentPosition);
                        Audio629454.this.setCurrentTimeText(currentTimeValue);
                    }

                    if(Audio629454.this.audioService.isPlaying()) {
                        long delayMillis = 1000;
                        Audio629454.this.seekBar.postDelayed(Audio629454.this.progressUpdater, delayMillis);
                    }

                }
            }
        }
    };

    private void startBlinking() {
        if(this.blinker != null) {
            this.blinker.start();
        }
    }

    private void stopBlinking() {
        if(this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    // Redraws the controls from the service. Without a service playing this playlist they show an
    // idle state; otherwise the seek bar gets the duration and position, the time labels and title
    // are filled, and the progress loop starts when playing.
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            // Idle state: disabled seek bar, play button shown, zero times, no_track title, no
            // blinking, and rows redrawn so no row stays highlighted.
            if(this.audioService == null || !this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                if(this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's title replaces the shown one only when the view was not found
                    // yet, no text was set, or the no_track placeholder is showing, so an error
                    // message set by a broadcast stays.
                    if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        String currentTitle = this.audioService.getNowPlayingText();
                        this.setTrackTitle(currentTitle);
                    }

                    int currentPosition = this.audioService.getPosition();
                    String currentTimeString;
                    // -1 from the service means no position or duration yet, shown as "0:00".
                    if(currentPosition == -1) {
                        this.seekBar.setProgress(0);
                        currentTimeString = "0:00";
                    } else {
                        this.seekBar.setProgress(currentPosition);
                        currentTimeString = TimeFormat.format(currentPosition);
                    }

                    this.setCurrentTimeText(currentTimeString);
                    int totalDuration = this.audioService.getDuration();
                    String totalTimeString;
                    if(totalDuration == -1) {
                        totalTimeString = "0:00";
                    } else {
                        totalTimeString = TimeFormat.format(totalDuration);
                    }

                    this.setTotalTimeText(totalTimeString);
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only user drags seek; seeking happens while the service plays this playlist, but
                // the time label follows the drag in any case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if(fromUser && Audio629454.this.audioService != null) {
                                if(Audio629454.this.isPlayingCurrentPlaylist()) {
                                    Audio629454.this.audioService.seekTo(progress);
                                }

                                String text = TimeFormat.format(progress);
                                Audio629454.this.setCurrentTimeText(text);
                            }

                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    // The pause button shows while playing and the play button otherwise; isPlaying counts only
    // when the service plays this playlist.
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && this.isPlayingCurrentPlaylist()?true:false;
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    // Ends a track-info lookup: the task and item are cleared, so onSaveInstanceState stops saving
    // a fetch in progress.
    void resetTrackInfo() {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
    }

    // Runs after the track fields are set: a newly shown info dialog starts at the top.
    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    // Runs before the info dialog is shown. onPrepareDialog fills every view of it, so nothing is
    // left to do here.
    void prepareTrackInfoDialog() {
    }

    // Clears the lookup state at once, then posts to the main thread: the progress dialog is
    // removed, the track fields are filled from the item and the stream info, and TRACK_INFO is
    // shown.
    void showTrackInfo(final AudioItem item, final ShoutcastInfo data) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable(){
                @Override
                public final void run() {
                    Audio629454.this.removeDialog(Dialogs.GETTING_TRACK_INFO_PROGRESS);
                    String temp;
                    // ShoutcastInfo.empty() is compared by reference as the no-data marker, and
                    // only other data fills the stream section.
                    if(data != null && data != ShoutcastInfo.empty()) {
                        String lineEnd = System.getProperty("line.separator");
                        String title = data.getSongTitle();
                        // With a song title the dialog title reads the item title, a blank line,
                        // then the song: "Station", separator, separator, "Track X".
                        if(title.length() > 0) {
                            trackTitle = item.title+lineEnd+lineEnd+data.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        // Any non-zero status counts as online.
                        temp = Audio629454.this.getString(data.status != 0 ?R.string.metadata_status_online:R.string.metadata_status_offline)+lineEnd;
                        // Current and unique listener counts share one format string; peak,
                        // maximum listeners and bitrate follow on separate lines.
                        temp = temp+Audio629454.this.getString(R.string.metadata_current_listeners, Integer.valueOf(data.currentListeners), Integer.valueOf(data.uniqueListeners))+lineEnd;
                        temp = temp+Audio629454.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(data.peakListeners))+lineEnd;
                        temp = temp+Audio629454.this.getString(R.string.metadata_max_listeners, Integer.valueOf(data.maxListeners))+lineEnd;
                        temp = temp+Audio629454.this.getString(R.string.metadata_bitrate, Integer.valueOf(data.bitrate));
                        trackShoutcast = temp;
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }

                    // Artist, album and year are cleared so values from an earlier track do not
                    // show up in this dialog.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    Audio629454.this.trackInfoScrollY = 0;
                    // The flag is set before showDialog so onPrepareDialog fills the views.
                    Audio629454.this.showingTrackInfo = true;
                    Audio629454.this.showDialog(Dialogs.TRACK_INFO);
                    Audio629454.this.isDifferentFromLast(item.uri);
                }
            });
        }

    }

    // Brings the cache entries for this playlist in line with files on disk and the player, on a
    // background thread, and redraws the list if any entry changed. It reads the activity's
    // playlist and services directly while running.
    final class CacheSyncTask extends AsyncTask<Object,Object,Object> {
        /**
         * Must be set before execute; doInBackground uses it without a null check.
         */
        Audio629454 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean didSomething = false;
            if(this.activity.playlist != null && this.activity.cacheService != null) {
                boolean mayCache = ConnectivityUtils.isAvailable();
                boolean downloadAllowed = ConnectivityUtils.isDownloadAllowed();
                if(this.activity.audioService != null) {
                    Playlist audioServicePlaylist = this.activity.audioService.getPlaylist();
                    boolean playingCurrentPlaylist = this.activity.playlist.isSamePlaylist(audioServicePlaylist);
                    // When the service plays another playlist, AudioItem.empty() stands for the
                    // current item so no row matches it.
                    AudioItem currentAudioItem = playingCurrentPlaylist?this.activity.audioService.getCurrentItem():AudioItem.empty();
                    int playlistSize = this.activity.playlist.size();
                    // The cancellation check runs before each item, so onStop's cancel stops the
                    // loop between items.
                    for(int i2 = 0; i2 < playlistSize && !this.isCancelled(); ++i2) {
                        AudioItem audioItem = this.activity.playlist.getItem(i2);
                        if(audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentAudioItem = audioItem.isSameTrack(currentAudioItem);
                            CacheItem cacheItem;
                            if(this.activity.cacheService.containsItem(uri)) {
                                cacheItem = this.activity.cacheService.getCacheItem(uri);
                                // A pinned entry is unpinned when its cached file is not found.
                                if(cacheItem.pinned) {
                                    // The file check counts as failed whenever
                                    // ConnectivityUtils.isAvailable() returned false, even if the
                                    // file exists.
                                    boolean hasCachedFile = mayCache && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getItemPath(cacheItem.fileName))).exists();
                                    if(!hasCachedFile) {
                                        this.activity.cacheService.setItemFlag(uri, false);
                                        didSomething = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasCachedFile = mayCache && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getItemPath(cacheItem.fileName))).exists();
                                    if(hasCachedFile) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    didSomething = true;
                                }

                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // Queued entries start downloading only when downloading is
                                // allowed and the item is cacheable and not a live stream.
                                if(downloadAllowed && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if(audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        this.activity.cacheService.download(audioItem.uri);
                                    }
                                } else if(cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) {
                                    if(!playingCurrentPlaylist || !isCurrentAudioItem) {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        didSomething = true;
                                    }
                                }
                            }

                            // The current item gets STREAMING or PLAYING while the service plays,
                            // or PAUSED while paused.
                            if(playingCurrentPlaylist && isCurrentAudioItem) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    didSomething = true;
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    didSomething = true;
                                }
                            }
                        }
                    }
                } else {
                    int playlistSize = this.activity.playlist.size();
                    for(int i2 = 0; i2 < playlistSize && !this.isCancelled(); ++i2) {
                        AudioItem audioItem = this.activity.playlist.getItem(i2);
                        if(audioItem != null) {
                            String uri = audioItem.uri;
                            CacheItem cacheItem;
                            if(this.activity.cacheService.containsItem(uri)) {
                                cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if(cacheItem.pinned) {
                                    boolean hasCachedFile = mayCache && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getItemPath(cacheItem.fileName))).exists();
                                    if(!hasCachedFile) {
                                        this.activity.cacheService.setItemFlag(uri, false);
                                        didSomething = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasCachedFile = mayCache && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getItemPath(cacheItem.fileName))).exists();
                                    if(hasCachedFile) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    didSomething = true;
                                }
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService currentCacheService = this.activity.cacheService;
            }

            // The Boolean tells onPostExecute whether any entry changed.
            return Boolean.valueOf(didSomething);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object anObject) {
            // The list is redrawn only for a finished, uncancelled run that changed something.
            Boolean result = (Boolean)anObject;
            if(!this.isCancelled() && result.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Handles the playlist manager's replies: a loaded or expanded playlist replaces the
    // activity's one and is reconciled with the service; a failed load triggers an expansion; an
    // expansion error stops the refresh animation.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent anIntent) {
            String action = anIntent.getAction();
            boolean playlistUpdated = false;
            if("com.solretia.son.Audio629454.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the previous playlist, before it is replaced: the service
                // receives the new list when it had none or held the same playlist.
                if(Audio629454.this.audioService != null && (Audio629454.this.audioService.getPlaylist() == null || Audio629454.this.audioService.getPlaylist().isSamePlaylist(Audio629454.this.playlist))) {
                    playlistUpdated = true;
                }

                Playlist.RepeatMode repeatMode = Audio629454.this.getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio629454.this.getEffectiveShuffleMode();
                // The manager publishes the loaded playlist through its static slot.
                Playlist playlist = Audio629454_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    Audio629454.this.playlist = playlist;
                    // Saved preference modes override the modes stored in the playlist file.
                    Audio629454.this.playlist.repeatMode = repeatMode;
                    Audio629454.this.playlist.shuffleMode = shuffleMode;
                    Audio629454.this.syncWithServicePlaylist(Audio629454.this.playlist);
                    Audio629454.this.refreshList();
                    Audio629454.this.updateShuffleIndicator(Audio629454.this.getEffectiveShuffleMode());
                    Audio629454.this.updateRepeatIndicator(Audio629454.this.getEffectiveRepeatMode());
                    // The loaded playlist is saved again, so the file holds the preference modes.
                    Audio629454.this.savePlaylist();
                    if(playlistUpdated) {
                        // playlistUpdated is true only with a service object, so audioService is
                        // set here.
                        Audio629454.this.audioService.setPlaylist(Audio629454.this.playlist);
                        Audio629454.this.audioService.startIndex = 0;
                    }

                    Audio629454.this.refreshPlaybackUi();
                    if(Audio629454.this.audioService != null && Audio629454.this.isPlayingCurrentPlaylist() && Audio629454.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio629454.this.startBlinking();
                    }
                }
            } else if("com.solretia.son.Audio629454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the list is rebuilt from the resource arrays.
                Audio629454.this.expandPlaylist();
            } else if("com.solretia.son.Audio629454.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without the save, since the expansion was requested
                // with SAVE_AFTER_EXPANDING.
                if(Audio629454.this.audioService != null && (Audio629454.this.audioService.getPlaylist() == null || Audio629454.this.audioService.getPlaylist().isSamePlaylist(Audio629454.this.playlist))) {
                    playlistUpdated = true;
                }

                Playlist.RepeatMode repeatMode = Audio629454.this.getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio629454.this.getEffectiveShuffleMode();
                Playlist playlist = Audio629454_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    Audio629454.this.playlist = playlist;
                    Audio629454.this.playlist.repeatMode = repeatMode;
                    Audio629454.this.playlist.shuffleMode = shuffleMode;
                    Audio629454.this.syncWithServicePlaylist(Audio629454.this.playlist);
                    Audio629454.this.refreshList();
                    Audio629454.this.updateShuffleIndicator(Audio629454.this.getEffectiveShuffleMode());
                    Audio629454.this.updateRepeatIndicator(Audio629454.this.getEffectiveRepeatMode());
                    if(playlistUpdated) {
                        Audio629454.this.audioService.setPlaylist(Audio629454.this.playlist);
                        Audio629454.this.audioService.startIndex = 0;
                    }
                }

                Audio629454.this.stopRefreshAnimation();
            } else if("com.solretia.son.Audio629454.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            } else if("com.solretia.son.Audio629454.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = anIntent.getStringExtra("com.solretia.son.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                    case ERROR_EXPANDING: {
                        Audio629454.this.stopRefreshAnimation();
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

    // Registered in onStart for the ringtone service's success and error broadcasts; onReceive
    // takes no action for either.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent anIntent) {
            String action = anIntent.getAction();
            if("com.solretia.son.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // do nothing
            } else if("com.solretia.son.SetRingtoneService.ERROR".equals(action)) {
                // do nothing
            }

        }
    }

    // Mirrors the service's broadcasts in the controls. All broadcasts are ignored unless the
    // service plays this activity's playlist, so another playlist's playback leaves this screen
    // untouched.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent anIntent) {
            String action = anIntent.getAction();
            boolean playingCurrentPlaylist = Audio629454.this.isPlayingCurrentPlaylist();
            if(!playingCurrentPlaylist) {
                return;
            }

            if("com.solretia.son.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = anIntent.getStringExtra("com.solretia.son.extra.STATE");
                anIntent.getIntExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name a PlaybackState constant; otherwise
                // valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state) {
                // Stopped resets the position, shows the play button, stops blinking and blanks
                // the title unless it already shows no_track.
                case Stopped: {
                    if(Audio629454.this.seekBar == null) {
                        Audio629454.this.seekBar = (SeekBar)Audio629454.this.findViewById(R.id.seekbar);
                    }

                    if(Audio629454.this.seekBar != null) {
                        Audio629454.this.seekBar.setProgress(0);
                    }

                    Audio629454.this.setCurrentTimeText("0:00");
                    Audio629454.this.updatePlayPauseButtons(false);
                    Audio629454.this.stopBlinking();
                    if(Audio629454.this.statusText != null && !Audio629454.this.statusText.equals(Audio629454.this.getString(R.string.no_track))) {
                        Audio629454.this.setTrackTitle("");
                    }
                    break;
                }
                // While preparing, the title shows the service's text and the pause button
                // appears, with the position at zero.
                case Preparing: {
                    if(Audio629454.this.audioService != null) {
                        String trackTitle = Audio629454.this.audioService.getNowPlayingText();
                        Audio629454.this.setTrackTitle(trackTitle);
                    }

                    Audio629454.this.updatePlayPauseButtons(true);
                    Audio629454.this.stopBlinking();
                    if(Audio629454.this.seekBar != null) {
                        Audio629454.this.seekBar.setProgress(0);
                    }

                    Audio629454.this.setCurrentTimeText("0:00");
                    break;
                }
                case Playing: {
                    // Playing redraws everything through refreshPlaybackUi, which also restarts
                    // the progress loop.
                    Audio629454.this.refreshPlaybackUi();
                    Audio629454.this.updatePlayPauseButtons(true);
                    Audio629454.this.stopBlinking();
                    break;
                }
                case Paused: {
                    // Paused shows the play button and makes the elapsed time blink.
                    Audio629454.this.updatePlayPauseButtons(false);
                    Audio629454.this.startBlinking();
                    break;
                }
                default: {
                    break;
                }
                }

                // Rows are redrawn after any state change so the playing row's look follows the
                // state.
                RecyclerView.Adapter adapter = Audio629454.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.solretia.son.broadcast.POSITION_CHANGED".equals(action)) {
                if(Audio629454.this.seekBar != null) {
                    // The position comes from the SEEK_POSITION extra, 0 when missing.
                    int position = anIntent.getIntExtra("com.solretia.son.extra.SEEK_POSITION", 0);
                    Audio629454.this.seekBar.setProgress(position);
                    String newCurrentTime = TimeFormat.format(position);
                    Audio629454.this.setCurrentTimeText(newCurrentTime);
                }
            } else if("com.solretia.son.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = anIntent.getStringExtra("com.solretia.son.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty text while the service is stopped and
                // the title is not no_track blanks the title, as the Stopped case does; otherwise
                // the text is shown.
                if(nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Audio629454.this.getString(R.string.no_track);
                } else if(Audio629454.this.audioService != null && Audio629454.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio629454.this.statusText != null && !Audio629454.this.statusText.equals(Audio629454.this.getString(R.string.no_track))) {
                    nowPlaying = "";
                }

                Audio629454.this.setTrackTitle(nowPlaying);
            } else if("com.solretia.son.broadcast.TRACK_CHANGED".equals(action)) {
                // do nothing
            } else if("com.solretia.son.broadcast.ERROR".equals(action)) {
                String errorMessage = anIntent.getStringExtra("com.solretia.son.extra.ERROR_MESSAGE");
                // A service error message takes the title slot until the next title update.
                if(errorMessage != null) {
                    Audio629454.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // onReceive takes no action for any broadcast.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent anIntent) {
        }
    }

}
