/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService. A second bound
 * AudioCacheService tracks downloaded and queued files, and CacheSyncTask reconciles its entries
 * with the files and playback state. The playlist is either built at once from resource arrays or
 * loaded and expanded by the Audio629452_PlaylistManager service. Results from that service and
 * playback changes arrive as local broadcasts and are handled by the inner receivers, which are
 * registered in onStart and unregistered in onStop alongside the service bindings. Track details
 * appear in managed dialog 2 after a progress dialog 3 runs an async metadata lookup. Shuffle and
 * repeat modes are stored in SharedPreferences and read back through getShuffleMode and
 * getRepeatMode.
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
import java.lang.ref.WeakReference;

/**
 * Acts as its own click listener for the control buttons and as the item-click and context-menu
 * listener of PlaylistAdapter; refreshPlaylistView passes this activity to the adapter in those
 * three roles.
 */
public class Audio629452 extends AndromoActivity 
                              implements View.OnClickListener,
                                         PlaylistAdapter.ItemClickListener,
                                         PlaylistAdapter.ContextMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * Static, so one checker instance is shared by every instance of this activity;
     * isParentReachable asks it about the "material" theme.
     */
    private static AndromoActivity.ParentReachability themeChecker = new AndromoActivity.ParentReachability();
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Holds the refresh action only while the menu keeps it (needRefreshAction true); it stays
     * null before the menu is built, which is why the spinner methods check it first.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start the
     * spinner once the refresh item is found; it is also kept in the saved state across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set to true whenever the
     * playlist turns out to be expandable.
     */
    private boolean needRefreshAction;
    /**
     * True when the track arrays describe a playlist that must be loaded or expanded by the
     * playlist manager service; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; the null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    boolean showingTrackInfo;  // true if we are showing track info
    /**
     * The item whose details are being looked up; it is saved as a parcelable so that after
     * recreation dialog 3 can start the lookup again in onPrepareDialog.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task; cancelling dialog 3 or destroying the activity cancels it, and
     * every callback path clears it when the lookup ends.
     */
    TrackInfoTask pendingTask;
    /**
     * Volatile because FetchCallback.onError may write it off the UI thread; isNewMetadata
     * compares a stream uri with it so a uri that failed is not fetched again.
     */
    volatile String lastBadHtml;

    // track dialog info
    int trackInfoScrollY;
    /**
     * These values fill dialog 2 in onPrepareDialog and are written to the saved state, so the
     * dialog can be shown again with the same text after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated once in onCreateDialog for dialog 2; onPrepareDialog and onSaveInstanceState look
     * up its child views.
     */
    private View trackInfoView;

    /**
     * -1 means not yet chosen; onCreate replaces it with AppColors.getDefault, and the value is
     * passed to AppColors.getName to build the fallback share text.
     */
    int defaultColor = -1;
    /**
     * The last text given to setTrackTitle, kept even when the title view is absent; several
     * branches compare it with the no_track string to decide whether the title may be replaced.
     */
    private String statusText;
    /**
     * Remember which sound and which track to set while a permission screen or dialog is open; -1
     * means nothing pending, and every result path resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    
    /**
     * The activity's playlist; on service connection it may be replaced by the service's own
     * instance when both describe the same playlist, so index changes made by either are seen by
     * both.
     */
    private Playlist playlist;
    private ServiceHolder cacheListener;

    /**
     * bindRequested turns true when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false and onStop unbinds when either is true.
     */
    private AudioService audioService;   // interface to play audio files
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Started once the cache service connects and cancelled in onStop, which ends its loop early
     * through isCancelled.
     */
    private CacheSyncTask cacheTask;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingConfig;
    
    /**
     * Filled from the "AutoPlayTrack" launch extra on a fresh start only; whichever of
     * onServiceConnected or refreshPlaylistView handles it first resets it to -1.
     */
    private int autoPlayTrack = -1; // track index or -1
    /**
     * When set, the first track is played as soon as the service and the playlist are both ready;
     * autoPlayTrack takes priority over it.
     */
    private boolean playFirstOnConnect;
    
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    
    /**
     * The view fields are looked up lazily; onStop clears seekBar and trackTitleView, so the next
     * use fetches them again from the current layout.
     */
    private SeekBar seekBar;            // progress slider
    private TextView currentTimeView;   // text view showing playback position
    private TextView totalTimeView;     // text view showing playback duration
    private TextView trackTitleView;    // text view showing track title
    private ImageButton playButton;     // play button
    private ImageButton pauseButton;    // pause button
    
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so posted runnables such as
     * showTrackInfo's run on the UI thread where dialogs may be shown.
     */
    private final Handler handler = new Handler();  // for scheduling execution
    
    /**
     * Defaults used until applyToolbarColor resolves colors from the toolbar theme or the toolbar
     * swatch; the icon update methods read these fields.
     */
    private int primaryIconColor = 0xdfffffff;
    private int secondaryIconColor = 0xdfffffff;
    private int toolbarColor;
    
    private int displayRotation = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast reused by showToast, so a quick series of mode changes replaces the text of
     * one toast instead of queuing several.
     */
    private Toast toast = null;
    
    /**
     * Handles connection and disconnection of the audio service
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Takes the service from the binder's weak reference, which may have been cleared, hence
        // the null checks. When the service has no or an empty playlist it receives this one; when
        // it holds the same playlist, this activity adopts the service's instance and shows it in
        // the adapter. A pending autoplay request is then served once.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // The paused state is read directly here, since it may have been entered while this
            // activity had no receiver registered to hear the Paused broadcast.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();  // blink the UI if paused
                    }
                }
            }

            // make sure service has current playlist
            if ((playlist != null) && (audioService != null)) {
                Playlist service_playlist = audioService.getPlaylist();
                // An empty service playlist is treated like a missing one and replaced; a
                // different non-empty playlist is left in place so playback of another list is not
                // interrupted.
                if ((service_playlist == null) || (service_playlist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(service_playlist)) {
                    // From here both the activity and the service share one Playlist object, so
                    // current index and playback state agree without copying.
                    playlist = service_playlist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(service_playlist);
                    }
                }
                // An explicit track from the launch intent wins: with autoPlayTrack 4 and
                // playFirstOnConnect true, track 4 plays and both requests are cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;  // overrides playFirstOnConnect
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
            // The icons are refreshed after the playlist sync so they match the modes returned
            // from the preferences.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Handles connection and disconnection of the audio cache service
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio629452_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio629452.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };
    
    /**
     * Each tick flips the current-time label between visible and invisible; it runs while playback
     * of this playlist is paused, and stopBlinking ends it and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ?
                        TextView.VISIBLE : TextView.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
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
                    seekBar.postDelayed(this, 1000); // update again in a sec
                }
            }
        }
    };
    
    /**
     * Every broadcast is ignored unless the service is playing a playlist that isSamePlaylist
     * reports as this one, so playback started from another screen does not change this screen's
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // STATE_CHANGED carries a PlaybackState name; valueOf throws for a missing extra or a
            // name outside the enum, so the sender must use the enum's names.
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {  // playing nothing?
                return;
            }
            if ("com.solretia.son.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.solretia.son.extra.STATE");
                intent.getIntExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                // Preparing shows the pause button and resets the slider and time, since the new
                // track has no position yet.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);  // playing
                    stopBlinking();
                    if (seekBar != null) {  // we might be scrubbing
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // The slider is looked up again because onStop may have cleared the field; the
                // title is blanked unless it already shows the no_track text.
                case Stopped:   // hides pause button
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);  // pause not allowed
                    stopBlinking();
                    if ((statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // Playing runs the full UI refresh, which sets the slider range, the times and
                // restarts the one-second progress updater.
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);  // showing pause button
                    stopBlinking();
                    break;
                // Paused shows the play button and starts the blink timer on the current-time
                // label.
                case Paused:
                    updatePlayPauseButtons(false);  // show play button
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                default:
                    break;
                }
                // The list is refreshed after every state change so row indicators follow the
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.solretia.son.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.solretia.son.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.solretia.son.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.solretia.son.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track; a non-empty text is replaced by an
                // empty one when the service is stopped and the title currently shows something
                // other than no_track.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.solretia.son.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.solretia.son.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without a message leaves
                // the title unchanged.
                String errorText = intent.getStringExtra("com.solretia.son.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
        }
    }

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
     * Handles the outcome of LOAD, EXPAND and SAVE requests sent to the playlist manager service.
     * A loaded or expanded playlist is read from the manager's static current playlist, keeps the
     * activity's repeat and shuffle modes, is merged into the service and shown;
     * PLAYLIST_NOT_LOADED falls back to expanding from the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solretia.son.Audio629452.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // songPlaying ends up true only when the service exists and either has no playlist
                // or holds the same playlist; a null service or a different service playlist makes
                // it false.
                boolean songPlaying = true;
                if ((audioService == null) ||
                    ((audioService.getPlaylist() != null) &&
                     !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    songPlaying = false;
                }
                // repeat and shuffle modes aren't loaded from JSON, so keep the current ones
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The playlist travels through a static on the manager class rather than in the
                // intent, so it must be read while it is still the current one.
                Playlist loadedPlaylist = Audio629452_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The merge keeps the service's current track and playback state before the
                    // list is shown and the loaded copy is saved again.
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (songPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();  // blink the UI if paused
                            }
                        }
                    }
                }
            } else if ("com.solretia.son.Audio629452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // need to expand the playlist to restore it
                expandPlaylist();
            } else if ("com.solretia.son.Audio629452.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same decision as for a loaded playlist; here no save is requested because
                // expandPlaylist already asked the manager to save after expanding.
                boolean songPlaying = true;
                if ((audioService == null) ||
                    ((audioService.getPlaylist() != null) &&
                     !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    songPlaying = false;
                }
                // we need to preserve the repeat and shuffle options which we set
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio629452_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (songPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no expanded playlist was available, so a failed
                // expansion does not leave it running.
                stopRefreshSpinner();
            } else if ("com.solretia.son.Audio629452.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.solretia.son.Audio629452.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is a PlaylistStatus name; valueOf throws for an unknown name, and
                // only ERROR_EXPANDING has an effect here, stopping the spinner.
                String statusString = intent.getStringExtra(
                                        "com.solretia.son.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Reconciles cache entries for each playlist item on a background thread and returns Boolean
     * true when any entry changed. With a bound player it also starts queued downloads and records
     * playing, streaming or paused states; without one it only checks files. The activity field
     * must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio629452 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;  // did any file status change?
            if ((activity.playlist != null) &&
                (activity.audioCacheService != null))
            {
                // When storage is unavailable every file check below is false, so a pinned item is
                // unpinned and an item marked DOWNLOADED is reset to NONE.
                boolean storageAvailable = ConnectivityUtils.isAvailable();
                boolean downloadAllowed = ConnectivityUtils.isDownloadAllowed();
                // The branch with a player service also handles queued downloads and playback
                // states; the other branch only repairs file flags.
                if (activity.audioService != null) {
                    boolean playingThisPlaylist =
                                    activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playerItem;
                    // Using an empty item when another playlist is playing makes isSameTrack false
                    // for every entry, so no item here is treated as playing.
                    if (playingThisPlaylist) {
                        playerItem = activity.audioService.getCurrentItem();
                    } else {
                        playerItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    // The loop stops at the next item once the task is cancelled, which onStop
                    // does.
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean playingThisItem =  // are we playing this item?
                                playingThisPlaylist && item.isSameTrack(playerItem);
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem =
                                    activity.audioCacheService.getCacheItem(uri);
                            // A pinned entry whose file name is empty or whose file is gone loses
                            // its pin and counts as a change; an existing file leaves it
                            // untouched.
                            if (cacheItem.pinned) {
                                // see if the downloaded file exists
                                boolean fileOk = (storageAvailable &&
                                    (activity.audioCacheService != null) &&
                                    (cacheItem.fileName != null) &&
                                    (cacheItem.fileName.length() > 0) &&
                                    (new File(activity.audioCacheService.getItemPath(
                                                            cacheItem.fileName)))
                                                                .exists());
                                // The pinned flag is dropped when the file is gone. The item's
                                // state is left as it is.
                                if (!fileOk) {  // file missing?
                                    // mark it as not cached
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // marked as downloaded, but might be missing
                                boolean fileOk = (storageAvailable &&
                                        (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.audioCacheService.getItemPath(
                                                                cacheItem.fileName)))
                                                                            .exists());
                                // An unpinned DOWNLOADED entry is pinned when its file exists and
                                // reset to NONE otherwise; both outcomes mark a change.
                                if (fileOk) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // The state here comes from the entry read before the updates above,
                            // so QUEUED, PLAYING and STREAMING are judged on that earlier value.
                            CacheItem.CacheState queueStatus = cacheItem.state;
                            // A queued entry is downloaded only when downloads are allowed and the
                            // track is cacheable and not a live stream.
                            if (downloadAllowed && (queueStatus == CacheItem.CacheState.QUEUED))
                            {
                                if (item.isCacheable() &&
                                    !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((queueStatus == CacheItem.CacheState.PLAYING) ||
                                    (queueStatus == CacheItem.CacheState.STREAMING)) {
                                // A PLAYING or STREAMING entry for a track the player is not on
                                // becomes STOPPED, clearing a state left from earlier playback.
                                if (!playingThisItem) {  // we aren't playing this file
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current item's state follows the player even when the cache has no
                        // entry for it: playing and streaming gives STREAMING, playing otherwise
                        // PLAYING, paused gives PAUSED, and any other state leaves the entry
                        // unchanged.
                        if (playingThisItem) {  // playing this item?
                            // update playback item status
                            CacheItem.CacheState queueStatus;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    queueStatus = CacheItem.CacheState.STREAMING;
                                } else {
                                    queueStatus = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                queueStatus = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setItemStatus(uri, queueStatus);
                            changed = true;
                        }
                    }
                } else {
                    // Without a player only file flags change: pinned with a file is skipped,
                    // pinned without one is unpinned, DOWNLOADED is pinned or reset, and every
                    // other entry is skipped.
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            boolean fileOk;
                            if (cacheItem.pinned) {
                                // see if the downloaded file exists
                                fileOk = (storageAvailable && (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.audioCacheService.getItemPath(
                                                                cacheItem.fileName)))
                                                                                .exists());
                                if (fileOk) {
                                    continue;
                                }
                                // mark it as not cached
                                activity.audioCacheService.setItemFlag(uri, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // see if the downloaded file exists
                                fileOk = (storageAvailable && (activity.audioCacheService != null) &&
                                    (cacheItem.fileName != null) &&
                                    (cacheItem.fileName.length() > 0) &&
                                    (new File(activity.audioCacheService.getItemPath(
                                                            cacheItem.fileName)))
                                                                            .exists());
                                if (fileOk) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    // mark it as not cached
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            changed = true;  // record changed file status
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return Boolean.valueOf(changed);  // return true if changed files
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread; the list is redrawn only when the task was not cancelled,
            // something changed and the list view still exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Receives results of the asset and URL metadata tasks for one item and reaches the activity
     * through a weak reference, so a finished lookup after the activity is gone does nothing.
     */
    final class InfoLoadCallback implements TrackInfoListener {
        AudioItem item;
        WeakReference<Audio629452> reference;
        
        public InfoLoadCallback(Audio629452 activity, AudioItem item) {
            this.reference = new WeakReference<Audio629452>(activity);
            this.item = item;
        }

        /**
         * Returns the last uri that failed a stream fetch, or an empty string when none has
         * failed.
         */
        public String baseHtml() {
            return (lastBadHtml == null) ? "" : lastBadHtml;
        }

        /**
         * A result for a uri other than the one that last failed clears that record before the
         * details are shown.
         */
        public void gotInfo(final ShoutcastInfo info) {
            final Audio629452 activity = reference.get();
            if (activity == null) {
                return;
            }
            if (activity.isNewMetadata(item.uri)) {
                activity.lastBadHtml = null;
            }
            showTrackInfo(item, info);
        }

        /**
         * Clears the pending task and item first, so a later cancel or state save does not act on
         * a finished lookup. The fields are filled from the tags, then the progress dialog is
         * removed before dialog 2 is shown on the UI thread; runOnUiThread runs at once when
         * already on that thread.
         */
        @Override
        public void onTrackInfo(TrackInfo info) {
            final Audio629452 activity = reference.get();
            pendingTask = null;
            pendingItem = null;
            if (activity == null) {
                return;
            }
            if (handler != null) {
                // A null info (no tags could be read) leaves artist, album and year empty, and an
                // empty tag title falls back to the item's title.
                activity.trackInfoTitle = ((info != null) && (info.title != null) &&
                        (info.title.length() > 0)) ? info.title : item.title;
                activity.trackInfoArtist = (info != null) ? info.artist : "";
                activity.trackInfoAlbum = (info != null) ? info.album : "";
                activity.trackInfoYear = (info != null) ? info.year : "";
                activity.trackInfoShoutcast = "";
                activity.trackInfoDescription = item.description;
                activity.trackInfoScrollY = 0;
                activity.showingTrackInfo = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.removeDialog(3);
                        activity.showDialog(2);
                    }
                });
            }
        }
    }
    
    /**
     * Posted when an asset file cannot be opened; passing ShoutcastInfo.empty() makes
     * setStreamTrackInfo take its plain branch, so only the item's title and description appear.
     */
    final static class ShowDefaultInfoRunnable implements Runnable {
        Audio629452 activity;
        AudioItem item;
        
        public ShowDefaultInfoRunnable(Audio629452 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            activity.showTrackInfo(item, ShoutcastInfo.empty());
        }
    }
    
    /**
     * Posted when dialog 3 is prepared with no item to look up, which can happen after recreation
     * once a lookup has ended; it closes the progress dialog and marks no details as shown.
     */
    final class ErrorRunnable implements Runnable {
        Audio629452 activity;
        
        public ErrorRunnable(Audio629452 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(3);
            activity.showingTrackInfo = false;
        }
    }

    /**
     * Static with a weak reference, so a stream request still running does not keep the activity
     * reachable.
     */
    private static class FetchCallback implements StreamInfoLoader.FetchListener {
        
        WeakReference<Audio629452> activity;
        AudioItem item;
        
        public FetchCallback(Audio629452 activity, AudioItem item) {
            this.activity = new WeakReference<Audio629452>(activity);
            this.item = item;
        }
        
        @Override
        public void onInfoLoaded(final ShoutcastInfo info) {
            Audio629452 act = activity.get();
            if (act == null) {
                return;
            }
            act.showTrackInfo(item, info);
        }

        @Override
        public void onError(String url, int code) {
            // Recording the url makes isNewMetadata false for it, so the next request for that
            // stream shows the plain dialog instead of fetching again.
            Audio629452 act = activity.get();
            // Only codes -3 and -1 (not a status page, malformed) mark the url as bad.
            if ((act != null) && ((code == -3) || (code == -1))) {
                act.lastBadHtml = url;
            }
        }
    }
    
    /**
     * A negative index, such as -1 for a row with no adapter position, is ignored; any other index
     * starts playback through playTrack.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id of each entry names the action (6 details, 1 ringtone, 2 notification sound, 3
     * alarm sound, 4 share) and the item id carries the track index, which onContextItemSelected
     * reads back. Ringtone is offered only on devices with a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneRadio()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * The item id is the track index and the group id selects the action, as set up by
     * onCreateItemContextMenu; an id of -1 or an unknown group goes to the superclass, every
     * handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {  // not a track item
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
        // Storing the item and showing dialog 3 starts the lookup, since onPrepareDialog for
        // dialog 3 reads pendingItem.
        case 6:
            // show the track information for this item
            if (playlist != null) {
                AudioItem audio_item = playlist.getItem(index);
                if (audio_item != null) {
                    pendingItem = audio_item;
                    showDialog(3);
                }
            }
            break;
        case 1:
            // copies the file and sets it as the phone ringtone
            if (ringtoneMenuEnabled) {
                // The values 1, 2 and 3 act as request codes; setSoundWithPermission and
                // onRequestPermissionsResult turn them into sound types 1, 2 and 4 for
                // setRingtoneFromTrack.
                if (canWriteSettings()) {
                    setSoundWithPermission(1, index);
                } else {
                    requestWriteSettingsPermission(1, index);
                }
            }
            break;
        case 2:
            // copies the file and sets it as the default notification sound
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(2, index);
                } else {
                    requestWriteSettingsPermission(2, index);
                }
            }
            break;
        case 3:
            // copies the file and sets it as the default alarm sound
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(3, index);
                } else {
                    requestWriteSettingsPermission(3, index);
                }
            }
            break;
        // Shares the formatted text of the chosen track through ACTION_SEND; a missing playlist or
        // item shows an error toast and starts nothing.
        case 4:
            if (shareMenuEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audio_item = playlist.getItem(index);
                    if (audio_item != null) {
                        String nowPlaying = getNowPlayingText(audio_item);
                        // An empty text falls back to listening_to with the name returned by
                        // AppColors.getName for defaultColor.
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to,
                                                    AppColors.getName(this, defaultColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        // Builds a play request for this track and hands it, wrapped in a PendingIntent, to the
        // cache service so playback starts once the download is done; the track must be cacheable
        // and not a live stream.
        case 11:
            // cache the track and then play it
            if (playlist != null) {
                AudioItem audio_item = playlist.getItem(index);
                if ((audio_item != null) && audio_item.isCacheable() &&
                        !audio_item.type.isLiveStream())
                {
                    // Each PendingIntent gets a fresh request code from IdGenerator, so requests
                    // for different tracks do not resolve to one shared PendingIntent.
                    int pendingIntentId = IdGenerator.next();
                    Playlist playlist = this.playlist;
                    String title = audio_item.title;
                    // create a pending intent to play something after it loads
                    Intent intent = new Intent("com.solretia.son.audio.action.PLAY",
                                    null, this, AudioService.class);
                    intent.putExtra("com.solretia.son.extra.TRACK_INDEX", index);
                    intent.putExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        intent.putExtra("com.solretia.son.extra.PLAYLIST_ID", playlist.id);
                    }
                    intent.putExtra("com.solretia.son.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio629452_PlaylistManager.getActionPrefix());
                    if ((title != null) && !title.isEmpty()) {
                        intent.putExtra("com.solretia.son.extra.TITLE", title);
                    }
                    // add a pending load intent in case the service is dead
                    Intent loadIntent = Audio629452_PlaylistManager.newLoadIntent(this,
                                                                "Audio629452_playlist.json");
                    // A second PendingIntent carrying a playlist load request rides along, so the
                    // receiver of the play request can restore the playlist from the saved JSON
                    // file first.
                    intent.putExtra("com.solretia.son.extra.PLAYLIST_LOAD_INTENT",
                                  PendingIntent.getService(this,
                                   IdGenerator.next(),
                                   loadIntent, 0));
                    // PendingIntent.getService can return null, in which case a toast reports that
                    // the audio service could not be started.
                    PendingIntent pendingIntent = PendingIntent.getService(this,
                                                            pendingIntentId, intent, 0);
                    if (pendingIntent != null) {
                        // With a bound cache service the download is requested directly; otherwise
                        // the DOWNLOAD action is sent to the service with autoplay set and the
                        // pending play intent attached.
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audio_item.uri, false, true,
                                                                pendingIntent);
                        } else {
                            Intent intent_play = new Intent(
                                                    "com.solretia.son.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(),
                                                    AudioCacheService.class);
                            intent_play.putExtra("com.solretia.son.extra.FROM_URI",
                                                    audio_item.uri);
                            intent_play.putExtra("com.solretia.son.extra.AUTOPLAY", true);
                            intent_play.putExtra("com.solretia.son.extra.AUTOPLAY_INTENT",
                                                    pendingIntent);
                            startService(intent_play);
                        }
                        getEventKey();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                         Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // Queues the track for download only; the same cacheable and non-live checks apply, and
        // autoplay is false when the service has to be started by intent.
        case 12:
            // add this track to the queue for local caching
            if (playlist != null) {
                AudioItem audio_item = playlist.getItem(index);
                if ((audio_item != null) && audio_item.isCacheable() &&
                    !audio_item.type.isLiveStream())
                {
                    if (audioCacheService == null) {
                        Intent intent_play = new Intent(
                                                "com.solretia.son.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                        intent_play.putExtra("com.solretia.son.extra.FROM_URI",
                                                audio_item.uri);
                        intent_play.putExtra("com.solretia.son.extra.AUTOPLAY",
                                                false);
                        startService(intent_play);
                    } else {
                        audioCacheService.download(audio_item.uri);
                    }
                }
            }
            break;
        // Cancelling needs a bound cache service; without one the choice does nothing.
        case 13:
            // cancel the download or streaming, if any
            if ((playlist != null) && (audioCacheService != null)) {
                AudioItem audio_item = playlist.getItem(index);
                if (audio_item != null) {
                    audioCacheService.cancelDownload(audio_item.uri);
                }
            }
            break;
        // Both groups play the chosen track through playTrack.
        case 14:
        case 15:
            // play this track
            playTrack(index);
            getEventKey();
            getActivityTitleForAnalytics();
            break;
        case 16:
            // pause this track if it is the current one
            if ((audioService != null) && (playlist != null)) {
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current index, so choosing another row does nothing.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pause_intent = new Intent(audioService.getPauseAction(),
                                                    null, this, audioService.getClass());
                    startService(pause_intent);
                }
            }
            break;
        case 17:
            // stop this track if it is the current one
            if ((audioService != null) && (playlist != null)) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stop_intent = new Intent(audioService.getStopAction(),
                                                    null, this, audioService.getClass());
                    startService(stop_intent);
                }
            }
            break;
        // Rewinding the current track seeks to 0 and resets the stored value for its key; for any
        // other track only the stored value is reset, which needs the cache service. The list is
        // redrawn when either happened.
        case 18:
            // rewind this track to the beginning
            if ((audioService != null) && (playlist != null)) {
                boolean changed = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setItemValue(playlist.getItemKey(index), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemValue(playlist.getItemKey(index), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Deletes the cached file directly when the cache service is bound, otherwise sends it the
        // DELETE action with the track uri.
        case 19:
            // delete the cached file for this track, if any
            if (playlist != null) {
                AudioItem audio_item = playlist.getItem(index);
                if (audio_item != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCached(audio_item.uri);
                    } else {
                        Intent intent_delete = new Intent(
                                                "com.solretia.son.AudioCache.action.DELETE",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                        intent_delete.putExtra("com.solretia.son.extra.FROM_URI",
                                                audio_item.uri);
                        startService(intent_delete);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls, restores saved state, then obtains the playlist: built at once
        // from resource arrays when it cannot be expanded, requested from the playlist manager
        // when it can, or left to a load or expansion already running.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio629452_activity_title);
        // The controls layout is inflated into the stub; when inflate returns null the stub is
        // hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // The buttons may have been found earlier; each found control gets this activity as its
        // click listener.
        if (playButton == null) {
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks an unset color, so the default is chosen only once per instance.
        if (defaultColor == -1) {
            defaultColor = AppColors.getDefault(this);
        }
        boolean trackInfoActive;  // showing or still getting track info
        if (savedInstanceState != null) {
            // trackInfoActive covers both a dialog that was showing and a lookup that was still
            // running, which is marked by a saved pendingItem.
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            // The keys here must match those written in onSaveInstanceState, including the
            // "LastBad7Html" spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreating the activity after rotation
        // does not play the requested track again.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;
        // Only when the manager is idle is a new request or playlist built here; otherwise its
        // pending broadcast will deliver the playlist.
        if (!Audio629452_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio629452_track_types,
                                        R.array.Audio629452_track_files);
            if (playlistExpandable) {
                // The load request allows a saved playlist up to 86400000 ms old, which is 24
                // hours; while details are being shown or looked up the age limit passed is 0
                // instead.
                needRefreshAction = true;
                loadPlaylist((!showingTrackInfo && !trackInfoActive) ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the track arrays with the
                // current modes and shown at once.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                // Same key as in expandPlaylist.
                pe.key = "Audio629452/playlist_1075169_794668_629452";
                Playlist.PlaylistExpander resourcePe = pe.withResources(this,
                                        R.array.Audio629452_track_files,
                                        R.array.Audio629452_track_titles,
                                        R.array.Audio629452_track_descriptions,
                                        R.array.Audio629452_track_types);
                resourcePe.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourcePe.shuffleMode = getShuffleMode();
                resourcePe.repeatMode = getRepeatMode();
                resourcePe.ownerClassName = getClass().getName();
                playlist = resourcePe.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start both flags take the expandability result; after recreation the
            // saved values stay.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                                        R.array.Audio629452_track_types,
                                        R.array.Audio629452_track_files);
            }
            // An expansion already in progress gets the spinner back, deferred through
            // startProgressWhenReady until the menu exists.
            if (Audio629452_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Hardware volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColor to take the icon color from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 pairs with startActivityForResult in requestWriteSettingsPermission; the
        // settings permission is checked again on return because the result code of that screen is
        // not relied on.
        if (requestCode == 50) {  // write settings permission screen
            if (canWriteSettings()) {
                // The remembered sound and track continue into the storage permission step; if the
                // permission was not granted the pending request is dropped.
                if ((pendingRingtoneType != -1) && (pendingItemIndex != -1)) {
                    setSoundWithPermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio629452_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" theme name.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this playlist to the service and starts it at the playlist's current index,
        // or 0 when there is no playlist; nothing happens before the service connects.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                                                null, this, audioService.getClass());
                int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.solretia.son.extra.TRACK_INDEX", index);
                intent.putExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventKey();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                                                    null, this,
                                                    audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                                                    null, this,
                                                    audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // While the service plays this playlist the service moves tracks; otherwise only the
            // local current index moves and the list is redrawn without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(),
                                   null, this,
                                   audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                            .show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                                   null, this,
                                   audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // A manual advance on the local playlist, again without playback.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any other mode counts as on and
            // switches to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
            // new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                              getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                              getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                              getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // These are managed dialogs: each is created once and cached until removeDialog drops it,
        // and onPrepareDialog runs before every show.
        switch (id) {
        // Both ways of closing the details dialog clear showingTrackInfo, so a later recreation
        // does not show it again.
        case 2:  // track info
            trackInfoView = LayoutInflater.from(this).
                                inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                })
                .create();
        // An indeterminate progress dialog shown while details load; onPrepareDialog starts the
        // lookup for it.
        case 3: {  // getting track info
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    // user canceled the request
                    if (pendingTask != null) {
                        // Cancelling the task and clearing the item means a late result is not
                        // awaited, and removeDialog discards the cached progress dialog.
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        }
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the details dialog from the stored fields; each of artist, album, year, stream
        // info and description shows its heading, line and text only when the value is non-empty
        // and hides all three otherwise.
        if (id == 2) {
            if (!showingTrackInfo) {
                return;
            }
            if (trackInfoView == null) {
                return;
            }
            TextView v = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (v != null) {
                // An empty or missing title shows the track_has_no_title text instead.
                String title = ((trackInfoTitle == null) ||
                                (trackInfoTitle.length() == 0)) ?
                                    getString(R.string.track_has_no_title) :
                                        trackInfoTitle;
                v.setText(title);
            }
            
            View artistHeadingVw = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineVw = trackInfoView.findViewById(R.id.artist_line);
            TextView artistVw = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeadingVw != null) {
                    artistHeadingVw.setVisibility(View.VISIBLE);
                }
                if (artistLineVw != null) {
                    artistLineVw.setVisibility(View.VISIBLE);
                }
                if (artistVw != null) {
                    artistVw.setText(trackInfoArtist);
                    artistVw.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingVw != null) {
                    artistHeadingVw.setVisibility(View.GONE);
                }
                if (artistLineVw != null) {
                    artistLineVw.setVisibility(View.GONE);
                }
                if (artistVw != null) {
                    artistVw.setVisibility(View.GONE);
                }
            }

            View albumHeadingVw = trackInfoView.findViewById(R.id.album_heading);
            View albumLineVw = trackInfoView.findViewById(R.id.album_line);
            TextView albumVw = (TextView)trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeadingVw != null) {
                    albumHeadingVw.setVisibility(View.VISIBLE);
                }
                if (albumLineVw != null) {
                    albumLineVw.setVisibility(View.VISIBLE);
                }
                if (albumVw != null) {
                    albumVw.setText(trackInfoAlbum);
                    albumVw.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingVw != null) {
                    albumHeadingVw.setVisibility(View.GONE);
                }
                if (albumLineVw != null) {
                    albumLineVw.setVisibility(View.GONE);
                }
                if (albumVw != null) {
                    albumVw.setVisibility(View.GONE);
                }
            }

            View yearHeadingVw = trackInfoView.findViewById(R.id.year_heading);
            View yearLineVw = trackInfoView.findViewById(R.id.year_line);
            TextView yearVw = (TextView)trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeadingVw != null) {
                    yearHeadingVw.setVisibility(View.VISIBLE);
                }
                if (yearLineVw != null) {
                    yearLineVw.setVisibility(View.VISIBLE);
                }
                if (yearVw != null) {
                    yearVw.setText(trackInfoYear);
                    yearVw.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingVw != null) {
                    yearHeadingVw.setVisibility(View.GONE);
                }
                if (yearLineVw != null) {
                    yearLineVw.setVisibility(View.GONE);
                }
                if (yearVw != null) {
                    yearVw.setVisibility(View.GONE);
                }
            }

            View shoutcastHeadingVw = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineVw = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastVw = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeadingVw != null) {
                    shoutcastHeadingVw.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineVw != null) {
                    shoutcastLineVw.setVisibility(View.VISIBLE);
                }
                if (shoutcastVw != null) {
                    shoutcastVw.setText(trackInfoShoutcast);
                    shoutcastVw.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingVw != null) {
                    shoutcastHeadingVw.setVisibility(View.GONE);
                }
                if (shoutcastLineVw != null) {
                    shoutcastLineVw.setVisibility(View.GONE);
                }
                if (shoutcastVw != null) {
                    shoutcastVw.setVisibility(View.GONE);
                }
            }

            View descriptionHeadingVw = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineVw = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionVw = (TextView)trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeadingVw != null) {
                    descriptionHeadingVw.setVisibility(View.VISIBLE);
                }
                if (descriptionLineVw != null) {
                    descriptionLineVw.setVisibility(View.VISIBLE);
                }
                if (descriptionVw != null) {
                    descriptionVw.setText(trackInfoDescription);
                    descriptionVw.setVisibility(View.VISIBLE);
                    // restore the scroller to the retained position
                    final ScrollView scrollVw = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    // The scroll is posted so it runs after the description is laid out; scrolling
                    // earlier would be limited by the old content height.
                    if (scrollVw != null) {
                        scrollVw.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollVw.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingVw != null) {
                    descriptionHeadingVw.setVisibility(View.GONE);
                }
                if (descriptionLineVw != null) {
                    descriptionLineVw.setVisibility(View.GONE);
                }
                if (descriptionVw != null) {
                    descriptionVw.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // initiate the loading task now that the dialog is visible
            if (pendingItem != null) {
                // A live stream is fetched only when its uri is not the one that last failed;
                // otherwise the dialog opens with empty stream info.
                AudioItem item = pendingItem;
                if (item.type.isLiveStream()) {
                    if (isNewMetadata(item.uri)) {
                        pendingItem = item;
                        FetchCallback callback = new FetchCallback(this, item);
                        StreamInfoLoader loader = new StreamInfoLoader(callback);
                        pendingTask = loader;
                        loader.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    InfoLoadCallback infoCallback = new InfoLoadCallback(this, item);
                    // An asset is opened from the playlist folder when one is set, so uri "a.mp3"
                    // in folder "music" opens "music/a.mp3"; an empty or missing folder leaves the
                    // uri as it is.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(infoCallback);
                        pendingTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
                        } catch (IOException e) {
                            // When the asset cannot be opened the lookup is abandoned and the
                            // dialog shows the item's own title and description instead.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new ShowDefaultInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Any other track is read from its uri by the URL metadata task.
                        UrlMetadataTask urlTask = new UrlMetadataTask(infoCallback);
                        pendingTask = urlTask;
                        urlTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                // No item to look up means the progress dialog has nothing to wait for, so a
                // runnable is posted to close it.
                if (handler != null) {
                    handler.post(new ErrorRunnable(this));
                }
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled the share item is always shown as an action with its icon;
        // otherwise it is removed.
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
        // The refresh item exists only for an expandable playlist; a spinner requested earlier is
        // started now that the item can be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload receives the inflater and the already filled menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false for a handled item lets the superclass see it too, since the result is
        // ORed with the superclass call.
        boolean itemSelected = true;
        switch (item.getItemId()) {
        // Shuffle choices set the mode without a toast and return false.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            itemSelected = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            itemSelected = false;
            break;
        // Repeat choices apply only when a playlist exists; without one they count as not handled.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                itemSelected = true;
            } else {
                itemSelected = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                itemSelected = true;
            } else {
                itemSelected = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                itemSelected = true;
            } else {
                itemSelected = false;
            }
            break;
        case R.id.share:
            {
            // The text is built from the service's now-playing text plus the item's url when the
            // service has a track, otherwise from the local current item; with neither it falls
            // back to listening_to with the app color name.
            String nowPlaying = "";
            if ((audioService != null) && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) &&
                    !title.equals(getString(R.string.no_track))) {
                    // service has a track; show the name
                    nowPlaying = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && currentItem.hasUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += currentItem.uri;
                }
            } else {
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
            }
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, AppColors.getName(this, defaultColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
            }
            itemSelected = true;
            break;
        // The scroll position is saved before expanding so refreshPlaylistView can restore it when
        // the new list arrives.
        case R.id.refresh:
            saveScrollPosition();
            expandPlaylist();
            getEventKey();
            getActivityTitleForAnalytics();
            itemSelected = true;
            break;
        // Only shows a no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            itemSelected = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                                                    null, this,
                                                    audioService.getClass());
                startService(intent);
            }
            itemSelected = true;
            break;
        default:
            itemSelected = false;
            break;
        }

        return itemSelected || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup and stops the blink timer so neither acts on a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current shuffle and repeat modes; a repeat
        // mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem modeItem = shuffleMenu.findItem(
                                    (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)?
                                            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                MenuItem modeItem = repeatMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                        String permissions[], int[] grantResults) {
        // The request codes come from setSoundWithPermission; code 3 maps to sound type 4, the
        // alarm sound. A denied or empty result sets nothing.
        switch (requestCode) {
        case 1:
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtoneFromTrack(pendingItemIndex, 1);
            }
            break;
        case 2:
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtoneFromTrack(pendingItemIndex, 2);
            }
            break;
        case 3:
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtoneFromTrack(pendingItemIndex, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending request is cleared after every result, including codes passed to the
        // superclass.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is re-fetched on restart, based on the status the manager
        // last recorded.
        if (playlistExpandable) {
            AdManager.refresh();
            
            // check if we should re-expand the track info list
            PlaylistStatus status = Audio629452_PlaylistManager.readStatus(this);
            // An EXPANDED status leads to a fresh expansion; a SAVED status reloads the file with
            // the 24-hour age limit.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // we can simply load the playlist from disk again
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here means the list position survives leaving the screen even without an instance
        // state save.
        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause sets it
        // false again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a lookup is pending, so its presence on restore tells
        // onCreate to restart the lookup.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // stored value is not written.
        if (showingTrackInfo && (trackInfoView != null)) {
            // get the previous scroller position
            View scrollVw = trackInfoView.findViewById(R.id.scrollview);
            if (scrollVw != null) {
                trackInfoScrollY = scrollVw.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Reads the player type preference on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Both services are bound together, once per start, with BIND_AUTO_CREATE so they are
        // created if not running.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.solretia.son.audio.action.START",
                                        null, this, AudioService.class);
            intent.putExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                        BIND_AUTO_CREATE);
        }
        // The receivers use LocalBroadcastManager, so only broadcasts sent inside this process
        // reach them.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solretia.son.broadcast.STATE_CHANGED");
            filter.addAction("com.solretia.son.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solretia.son.broadcast.POSITION_CHANGED");
            filter.addAction("com.solretia.son.broadcast.TRACK_CHANGED");
            filter.addAction("com.solretia.son.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solretia.son.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solretia.son.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solretia.son.Audio629452.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solretia.son.Audio629452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solretia.son.Audio629452.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solretia.son.Audio629452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solretia.son.Audio629452.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before the service connects and shows the stopped state; onServiceConnected
        // refreshes it again once the service is available.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding, which would
        // write the file itself.
        if (playlistExpandable &&
            !Audio629452_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // unbind the audio service
        if (serviceBound || bindRequested)
        {
            // Both connections are unbound together, matching the paired bindService calls in
            // onStart.
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached views makes the next start fetch them again from the current layout.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        // A primary color of -1 leaves the controls background as it is; the secondary value is
        // passed on to applyToolbarColor, where -1 means use the theme.
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout musicLay = (LinearLayout)findViewById(R.id.music_controls);
            if (musicLay != null) {
                musicLay.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(secondary);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Builds text such as "Song (Live, Band) url": present album, artist and year join in that
     * order inside brackets, the url follows when the item has one, and a title-less item gives
     * just its uri. The result is always wrapped in the listening_to text, even for a null item.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = title + " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {  // no tag info
                    nowPlaying = title;
                }
                if (item.hasUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }
    
    /**
     * Before Android M apps need no special permission to change system settings, so the check
     * passes.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the sound and track, then asks for external storage write permission, with an
     * explanation dialog when the platform says one is due. If it is already granted the sound is
     * set at once and the pending values are cleared.
     */
    private void setSoundWithPermission(int requestCode, int index) {
        pendingRingtoneType = requestCode;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain why the permission is needed before asking again
                DialogInterface.OnClickListener buttonListener = 
                                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            // The stored sound number is the request code, so
                            // onRequestPermissionsResult knows which sound to set.
                            ActivityCompat.requestPermissions(Audio629452.this,
                                    new String[] {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRingtoneType);
                            break;
                        case Dialog.BUTTON_NEGATIVE:
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                            break;
                        default:
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = 
                                            new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                        buttonListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        } else {  // Permission is already granted
            // Request code 3 becomes sound type 4, the value getSoundTypeName and
            // setRingtoneFromTrack use for the alarm sound.
            switch (requestCode) {
            case 1:
                setRingtoneFromTrack(index, 1);
                break;
            case 2:
                setRingtoneFromTrack(index, 2);
                break;
            case 3:
                setRingtoneFromTrack(index, 4);
                break;
            default:
                break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }
    
    /**
     * Explains the need in a confirm dialog; OK opens the system screen for changing settings for
     * this package, and the pending sound and track wait for onActivityResult with request code
     * 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRingtoneType = requestCode;
        pendingItemIndex = index;
        DialogInterface.OnClickListener buttonListener = 
                        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.solretia.son"));
                    startActivityForResult(intent, 50);
                    break;
                case Dialog.BUTTON_NEGATIVE:
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                    break;
                default:
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = 
                                        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                            buttonListener, cancelListener);
    }
    
    private boolean hasPhoneRadio() {
        // see if this device has a telephone
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio, so ringtone entries stay available
        // then.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * The preference file that holds the shuffle and repeat modes under PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.solretia.son.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Compares by isSamePlaylist, not by object identity, so a reloaded copy of the same playlist
     * still counts as playing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True for a non-null uri that differs from the last failed stream uri; a null uri gives
     * false.
     */
    private boolean isNewMetadata(String uri) {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // The toast is created once with empty text and its text replaced on each call; null
            // or empty messages show nothing.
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
     * Ends the lookup and posts the dialog swap to the UI thread: the progress dialog is removed,
     * the fields are filled from the stream info, the scroll resets to the top and dialog 2 is
     * shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewMetadata(item.uri);
                }
            });
        }
    }

    /**
     * Ends the lookup: clears the pending task and item, as showTrackInfo does.
     */
    void resetTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Called once the info fields are set: the dialog opens scrolled to the top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Called before dialog 2 is shown. Nothing to do: onPrepareDialog fills every view.
     */
    void prepareTrackInfoDialog() {
    }

    private void setStreamTrackInfo(AudioItem item, ShoutcastInfo info) {
        String text;
        // The empty info is recognised by reference to ShoutcastInfo.empty(), so only that object
        // takes the plain branch.
        if ((info != null) && (info != ShoutcastInfo.empty())) {
            String eol = System.getProperty("line.separator");
            // A non-empty song title is placed below the item title after a blank line.
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + eol + eol + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines separated by the platform line separator: online when status is non-zero
            // and offline otherwise, current and unique listeners, peak listeners, maximum
            // listeners and bitrate.
            text =  getString(info.status != 0 ? R.string.metadata_status_online :
                                            R.string.metadata_status_offline) +
                        eol + getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(info.currentListeners),
                                        Integer.valueOf(info.uniqueListeners)) +
                        eol + getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(info.peakListeners)) +
                        eol + getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(info.maxListeners)) +
                        eol + getString(R.string.metadata_bitrate,
                                        Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            text = "";
        }
        trackInfoShoutcast = text;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // hands the new playlist to the service, keeping the service's current track and state
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // With a service playlist present, the new list gets a current index and playback state
        // before it is handed over. If the service holds a different playlist, the merge stops and
        // the service keeps it.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist service_playlist = audioService.getPlaylist();
            if (service_playlist != null) {
                Playlist.prepare();
                // When the service playlist is still equal to the activity's current one, the
                // index search is skipped and only the playback state is copied.
                if (!service_playlist.isEqualTo(playlist)) {
                    if (!service_playlist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the current item is searched in the new list by item, then
                    // by url.
                    int index = service_playlist.getCurrentIndex();
                    // Example: service index 3 holds the current item, so index 3 is set on the
                    // new list if it is valid; with index -1 and the item found at 5, index 5 is
                    // set; an item not found leaves the new list's index unchanged.
                    if ((index == -1) ||
                        !AudioItem.areSame(service_playlist.getItem(index),
                                          audioService.getCurrentItem()))
                    {
                        // find current item in the new playlist
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.uri);
                            }
                        } else {
                            index = -1;  // not found
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new list reports the same state as the
                // service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service receives the new list even when it had no playlist before.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    
    /**
     * A color of -1 takes the active color from the toolbar theme; any other value is used
     * directly. The secondary color is the theme's inactive color for that primary when a toolbar
     * theme exists, otherwise the same as primary.
     */
    final private void applyToolbarColor(int color) {
        View vw;
        if (color == -1) {
            int toolbar_theme_res_id = ThemeUtils.getAttrResourceId(this,
                                                           R.attr.toolbar_theme);
            if (toolbar_theme_res_id != 0) {
                primaryIconColor = ThemeUtils.getActiveColor(
                            ThemeUtils.resolveStyle(this, toolbar_theme_res_id));
            }
        } else {
            primaryIconColor = color;
        }
        secondaryIconColor = primaryIconColor;
        int toolbar_theme_res_id = ThemeUtils.getAttrResourceId(this,
                                                       R.attr.toolbar_theme);
        if (toolbar_theme_res_id != 0) {
            secondaryIconColor = ThemeUtils.getInactiveColor(
                                ThemeUtils.resolveStyle(this, toolbar_theme_res_id),
                                primaryIconColor);
        }
        // Play, pause, previous, next and the time and title texts take the primary color; shuffle
        // and repeat take the secondary one until their update methods recolor them.
        vw = findViewById(R.id.play);
        if (vw != null) {
            ((ImageView)vw).setColorFilter(primaryIconColor,
                                PorterDuff.Mode.SRC_IN);
        }
        vw = findViewById(R.id.pause);
        if (vw != null) {
            ((ImageView)vw).setColorFilter(primaryIconColor,
                                PorterDuff.Mode.SRC_IN);
        }
        vw = findViewById(R.id.track_title);
        if (vw != null) {
            ((TextView)vw).setTextColor(primaryIconColor);
        }
        vw = findViewById(R.id.time_current);
        if (vw != null) {
            ((TextView)vw).setTextColor(primaryIconColor);
        }
        vw = findViewById(R.id.prev);
        if (vw != null) {
            ((ImageView)vw).setColorFilter(primaryIconColor,
                                PorterDuff.Mode.SRC_IN);
        }
        vw = findViewById(R.id.next);
        if (vw != null) {
            ((ImageView)vw).setColorFilter(primaryIconColor,
                                PorterDuff.Mode.SRC_IN);
        }
        vw = findViewById(R.id.indicator_shuffle);
        if (vw != null) {
            ((ImageView)vw).setColorFilter(secondaryIconColor,
                                PorterDuff.Mode.SRC_IN);
        }
        vw = findViewById(R.id.indicator_repeat);
        if (vw != null) {
            ((ImageView)vw).setColorFilter(secondaryIconColor,
                                PorterDuff.Mode.SRC_IN);
        }
        vw = findViewById(R.id.time_total);
        if (vw != null) {
            ((TextView)vw).setTextColor(primaryIconColor);
        }
    }
    
    private void setRingtoneFromTrack(int index, int soundType) {
        // External storage must be mounted; otherwise a toast names the sound type and nothing is
        // sent.
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem track = null;
            if (playlist.isValidIndex(index)) {
                track = playlist.getItem(index);
            }
            if (track != null) {
                // Live streams cannot be used as sounds, and a ringtone, sound type 1, needs a
                // phone radio.
                if (track.type.isLiveStream()) {
                    Toast.makeText(this, getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                       Toast.LENGTH_LONG).show();
                } else if (!hasPhoneRadio() && (soundType == 1)) {
                    // Other sound types are still allowed on devices without a radio.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                       Toast.LENGTH_LONG).show();
                } else {
                    // the service copies the file and sets the sound
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The service receives the item, the playlist folder and the sound type, and
                    // does the copying and setting itself.
                    intent.putExtra("com.solretia.son.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.solretia.son.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.solretia.son.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Accepts only sound types 1, 2 and 4 and throws IllegalArgumentException otherwise, which is
     * why request code 3 is turned into 4 before calling setRingtoneFromTrack.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
        case 1:
            resId = R.string.ringtone;
            break;
        case 2:
            resId = R.string.notification_sound;
            break;
        case 4:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; dismissing the
     * dialog by cancel calls the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                    DialogInterface.OnClickListener buttonListener,
                    DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, buttonListener)
        .setNegativeButton(android.R.string.cancel, buttonListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }
    
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is stored before the view lookup, so the text survives even when the title view
     * is absent.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, shuffling each when
     * turning shuffle on, then updates the icon, stores the mode and shows the toast text when
     * given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String notificationText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist service_playlist = null;
        if (audioService != null) {
            service_playlist = audioService.getPlaylist();
        }
        if (service_playlist != null) {
            service_playlist.shuffleMode = mode;
            // The service's list is shuffled only when its order differs from the local list's or
            // there is no local list, so a shared list already shuffled above is not shuffled
            // twice.
            if ((mode == Playlist.ShuffleMode.SHUFFLE)
                && ((playlist != null) ?
                        !service_playlist.hasSameOrder(playlist) : true)) {
                service_playlist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // save it in preferences
        SharedPreferences prefs = getPrefs();
        // commit writes synchronously, so the next getShuffleMode call reads the new value.
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if ((notificationText != null) && (notificationText.length() > 0)) {
            showToast(notificationText);  // notify the user
        }
    }
    
    /**
     * SEQUENTIAL draws the shuffle icon in the dimmer secondary color; SHUFFLE keeps the current
     * drawable in the primary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffle_button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle_button != null) {
            int color;
            switch (mode)
            {
            case SEQUENTIAL:
                // equal to shuffle disabled
                shuffle_button.setImageDrawable(
                                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryIconColor;
                break;
            case SHUFFLE:
                color = primaryIconColor;
                break;
            default:
                shuffle_button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle_button.setColorFilter(secondaryIconColor,
                                PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffle_button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * The mode goes to the service first, then to the local playlist and the icon, and is stored
     * under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String notificationText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if ((notificationText != null) && (notificationText.length() > 0)) {
            showToast(notificationText);  // notify the user
        }
    }

    /**
     * OFF shows the repeat icon in the secondary color, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the primary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeat_indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat_indicator != null) {
            int color;
            switch (mode)
            {
            case OFF:
                repeat_indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryIconColor;
                break;
            case ONE_TRACK:
                repeat_indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryIconColor;
                break;
            case ALL_TRACKS:
                repeat_indicator.setImageDrawable(
                                getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat_indicator.setColorFilter(
                                ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = primaryIconColor;
                break;
            default:
                repeat_indicator.setImageDrawable(
                                getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat_indicator.setColorFilter(secondaryIconColor,
                                PorterDuff.Mode.SRC_IN);
                return;
            }
            repeat_indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key gives SEQUENTIAL; a stored name outside the enum makes valueOf throw.
            // The result is null only when no preferences object is returned.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }
    
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key gives OFF; other names must match the enum or valueOf throws.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }
    
    /**
     * The stored preference wins; the local playlist, the service and SEQUENTIAL are used in that
     * order only when no preference could be read.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleModePref();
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

    /**
     * Same order as getShuffleMode, ending with OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatModePref();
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

    /**
     * Asks the manager service to read the saved JSON playlist; the outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long expirationTime) {
        Intent intent = new Intent("com.solretia.son.Audio629452.PlaylistManager.action.LOAD",
                                null, this, Audio629452_PlaylistManager.class);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME",
                        "Audio629452_playlist.json");
        // The maximum age in milliseconds of the saved playlist that the load may accept.
        intent.putExtra("com.solretia.son.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        expirationTime);
        startService(intent);
    }

    /**
     * Starts the refresh animation at once when the menu item exists; otherwise the request is
     * kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        // start the refresh menu item animation as soon as possible
        boolean startWhenReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        startProgressWhenReady = startWhenReady;
    }
    
    /**
     * Also clears any deferred request, so a later menu creation does not start the spinner.
     */
    private void stopRefreshSpinner() {
        // stop the refresh menu item animation
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    
    /**
     * Reads the row index from this activity's own preferences, defaulting to row 0.
     */
    private void restoreScrollPosition() {
        // restore the previous scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPos);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's playback state and current track.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int scrollPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPos == -1) {
                scrollPos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", scrollPos);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }
    
    private void savePlaylist() {
        Intent intent = new Intent("com.solretia.son.Audio629452.PlaylistManager.action.SAVE",
                                null, this, Audio629452_PlaylistManager.class);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME",
                      "Audio629452_playlist.json");
        // The manager reads the playlist from its static current playlist, so it must be set
        // before the SAVE request starts the service.
        Audio629452_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Creates the adapter on first use and afterwards swaps its playlist, restores the scroll
     * position, then serves a pending autoplay request once both the playlist and the service
     * exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                                this, this, this,
                                playlist, R.layout.audio_list_row_audio629452));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();  // make sure list is showing proper position
        // See if we need to start playing a particular track.
        if ((playlist == null) || (audioService == null)) {
            return;
        }
        // A requested track plays only when the service is stopped or paused on another playlist.
        // The request is cleared either way.
        if (autoPlayTrack >= 0) {
            // Example: autoPlayTrack 2 with the service paused on another playlist plays track 2;
            // paused on this same playlist plays nothing.
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && !samePlaylist))
            {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (playFirstOnConnect) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && !samePlaylist))
            {
                playTrack(0);
            }
        } else {
            return;
        }
        // Reached after either request branch, so the first-track request is cleared whether or
        // not it played.
        playFirstOnConnect = false;
    }
    
    /**
     * Seeds the manager with an empty playlist built under the same key and current modes, then
     * asks it to fill it from the resource arrays and save it; the result arrives as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.solretia.son.Audio629452.PlaylistManager.action.EXPAND",
                                null, getApplicationContext(), Audio629452_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.key = "Audio629452/playlist_1075169_794668_629452";
        pe.loadMode = Playlist.LoadMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = getClass().getName();
        Audio629452_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.solretia.son.PlaylistManager.extra.FILES_RES_ID",
                          R.array.Audio629452_track_files);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.TITLES_RES_ID",
                          R.array.Audio629452_track_titles);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                          R.array.Audio629452_track_descriptions);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                          R.array.Audio629452_track_types);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME",
                                  "Audio629452_playlist.json");
        intent.putExtra("com.solretia.son.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }
    
    /**
     * Moves the local current index, then starts the service on that index when the adapter yields
     * an item; without a service only the index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null)? (AudioItem) adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // tell the audio service to start the one the user tapped
            Intent intent = new Intent(audioService.getPlayAction(),
                                            null, this, audioService.getClass());
            intent.putExtra("com.solretia.son.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view lets updatePlaybackUi set the new track's title.
            trackTitleView = null;
            // When not yet bound, the play intent is also used to bind, and the UI update waits
            // for onServiceConnected.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }
    
    private void updatePlaybackUi() {
        // set up UI for current playback state, creating a progress timer
        // if needed and bringing up the time display if needed
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // When the service is absent or on another playlist the controls show the stopped state
        // with no_track as the title.
        if ((audioService == null) || !isPlayingThisPlaylist())  // not playing anything?
        {
            // make sure we show the stopped state
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);  // show play button
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        // prepare the seek bar and set the title
        seekBar.setEnabled(true);
        // The slider range is the track duration; the title is set only when none is shown yet or
        // it shows no_track, so an error text or stream title already shown stays.
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            if ((trackTitleView == null) || (statusText == null) ||
                statusText.equals(getString(R.string.no_track)))
            {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int trackPosition = audioService.getPosition();
            if (trackPosition != -1) {
                seekBar.setProgress(trackPosition);
                String timeText = TimeFormat.format(trackPosition);
                setCurrentTimeText(timeText);
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int duration = audioService.getDuration();
            setTotalTimeText((duration != -1)?
                                TimeFormat.format(duration) : "0:00");
            // The one-second updater is started only while playing; it stops by itself otherwise.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        // Dragging moves playback only while this playlist is playing, but the time text follows
        // the drag in any case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekbar, int progress,
                    boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekbar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekbar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }
    
    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible: pause only when playing this playlist, play
        // otherwise.
        boolean isPlayingThis = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Leaves the time label visible so stopping mid-blink does not keep it hidden.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);  // stop blinking
        }
    }
}
