/*
 * Runs a playlist screen for audio tracks. It binds to AudioService for playback and to
 * AudioCacheService for downloads in onStart(), and unbinds both in onStop(). While bound, it
 * listens on the local broadcast bus for player state, position and playlist-manager results. The
 * playlist is built either directly from string-array resources or through
 * Audio629450_PlaylistManager, which loads a saved JSON file or expands the resources in the
 * background and then broadcasts; the receiver then swaps in the manager's shared playlist and
 * hands it to the service. Playback commands go to the service as started intents, and the seek
 * bar, time labels and play/pause buttons are refreshed from the broadcasts and from a one-second
 * polling runnable. Repeat and shuffle modes persist in shared preferences, and the context menu
 * sets tracks as ringtone, notification or alarm sound after the needed grants, shares text, shows
 * track info dialogs and drives cache downloads.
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

/**
 * Serves as the click and context-menu listener both for its own PlaylistAdapter rows and for the
 * footer buttons. audioService, cacheService and playlist are filled in by callbacks and may still
 * be null before binding completes or after onStop(), so the methods below check them before use.
 */
public class Audio629450 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enableAds = true;

    // Used by isParentReachable().
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

    // Whether to show a context menu item for setting a track as the ringtone.
    private boolean showRingtoneItem = true;
    // Whether to show a context menu item for setting a track as the notification sound.
    private boolean showNotificationItem = true;
    // Whether to show a context menu item for setting a track as the alarm sound.
    private boolean showAlarmItem = true;
    // Whether to show a context menu item for sharing.
    private boolean showShareItem = true;
    // Whether to show an options menu item for sharing.
    private boolean showShareAction = true;

    // Used to remember playlist modes in app preferences.
    private static final String PREFS_FILE_KEY = "com.solretia.son.AudioActivity";
    /**
     * These two keys are written by saveScroll() into the activity's own preferences from
     * getPreferences(), not into the PREFS_FILE_KEY file. Only the two mode keys below go into
     * that named file.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Both modes are stored as enum constant names and read back with valueOf(). Renaming a
     * RepeatMode or ShuffleMode constant therefore makes an already stored value fail to parse
     * with an exception.
     */
    private static final String PLAYLIST_REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_SHUFFLE_MODE_KEY = "PLAYLIST_MODE";

    /**
     * One file name is used for loading, for saving, for writing after an expansion and for the
     * load intent sent with download-and-play. All of these paths therefore read and write the
     * same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio629450_playlist.json";
    /**
     * Intent extra holding the track position to start on launch. onCreate() reads it only when
     * there is no saved instance state, so recreating the activity, for example on rotation, does
     * not start the track again.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

    // Permission request codes, one per kind of sound.
    private static final int TYPE_RINGTONE = 1;
    /**
     * These values also equal the group ids of the matching context-menu items. They are passed as
     * the permission request code as well, so onRequestPermissionsResult() can tell which sound
     * the user asked for.
     */
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 3;

    // Sound types handed to SetRingtoneService.
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    /**
     * These values form a separate code space from TYPE_*. setAsSound() and
     * onRequestPermissionsResult() map one to the other; for example TYPE_ALARM 3 becomes
     * RINGTONE_TYPE_ALARM 4, while ringtone and notification keep 1 and 2.
     */
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Lowercases the type string and appends a suffix, which gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Expects a RINGTONE_TYPE_* value, not a TYPE_* request code, and returns the localized name
     * used in the error toasts of setRingtone(). Any other value throws, so an alarm must arrive
     * here as 4, never as 3.
     */
    private String getTypeName(int type) {
        switch (type) {
            case RINGTONE_TYPE_RINGTONE: return getString(R.string.ringtone);
            case RINGTONE_TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RINGTONE_TYPE_ALARM: return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Handles the player broadcasts registered in onStart(). Each broadcast is dropped unless the
     * service's playlist matches this screen's, so playback started from another list never moves
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisList())
                return;

            if ("com.solretia.son.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.solretia.son.extra.STATE");
                intent.getIntExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf() throw, so the sender must always
                // include a valid PlaybackState name in the state extra.
                AudioService.PlaybackState s = AudioService.PlaybackState.valueOf(state);
                switch (s) {
                    // A new track is starting. Its text goes into the title, pause replaces play,
                    // blinking stops, and the bar and time go back to zero so the previous track's
                    // position does not linger on screen.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The title is blanked only when it shows something other than the no-track
                    // placeholder. A stopped player therefore shows an empty line rather than
                    // erasing that placeholder.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlayerUi() reads the duration and position again and restarts the
                        // one-second progress loop, because the polling stops whenever the service
                        // is not playing.
                        updatePlayerUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Play comes back and the current time blinks until a Playing, Preparing
                        // or Stopped state arrives, each of which calls stopBlinking().
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // If the state changes, there could be context menu changes.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // recyclerView is used without a null check here. onCreate() sets it before
                // onStart() registers this receiver.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solretia.son.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position goes straight onto the bar. updatePlayerUi() sets the bar's
                    // maximum from getDuration() of the same service, so both values are in the
                    // same units.
                    int pos = intent.getIntExtra("com.solretia.son.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            } else if ("com.solretia.son.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.solretia.son.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the no-track string. Otherwise, while the
                // player is stopped and a real title is showing, the new text is replaced by a
                // blank, which matches the Stopped branch above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.solretia.son.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.solretia.son.extra.ERROR_MESSAGE");
                // The error message replaces the title. A null message leaves the current title as
                // it is.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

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
     * Handles results from the playlist manager service. A loaded or an expanded result both take
     * the manager's shared playlist, keep the current repeat and shuffle modes, and pass the list
     * to the service. Only the loaded path saves the file again and refreshes the player UI; the
     * expanded path hides the refresh progress instead. When nothing could be loaded, the list is
     * expanded from the resources, which ends in a later PLAYLIST_EXPANDED broadcast.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solretia.son.Audio629450.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before playlist is replaced, because isSamePlaylist() must
                // compare against the old list. A service that holds no playlist yet also counts,
                // so it adopts the new list.
                boolean playingThisList = ((audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes are read before the swap, so the stored preferences, or failing those
                // the old list, decide them rather than whatever the loaded file held.
                Playlist.RepeatMode rMode = getRepeatMode();
                Playlist.ShuffleMode sMode = getShuffleMode();

                Playlist newPlaylist = Audio629450_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = rMode;
                    playlist.shuffleMode = sMode;

                    // Lets a service that is already playing this list keep its current track
                    // inside the new instance. See updatePlayerPlaylist().
                    updatePlayerPlaylist(playlist);

                    refreshList();
                    updateModeIcons();
                    // The loaded list is written back at once. savePlaylistFile() also puts this
                    // instance into the manager's shared slot.
                    savePlaylistFile();

                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        // As at every other place here, startIndex is reset to 0 right after a
                        // playlist is handed to the service.
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    // updatePlayerUi() never starts blinking, so a paused player on this list
                    // restarts the blink here.
                    if ((audioService != null) && isPlayingThisList() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.solretia.son.Audio629450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so expand it from the resources.
                expandPlaylist();
            } else if ("com.solretia.son.Audio629450.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Taken before the swap, for the same reason as in the loaded branch.
                boolean playingThisList = ((audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode rMode = getRepeatMode();
                Playlist.ShuffleMode sMode = getShuffleMode();

                Playlist newPlaylist = Audio629450_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = rMode;
                    playlist.shuffleMode = sMode;

                    updatePlayerPlaylist(playlist);

                    refreshList();
                    updateModeIcons();

                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // This runs whether or not a playlist came back, so the refresh progress never
                // stays expanded after an expansion result.
                hideRefresh();
            } else if ("com.solretia.son.Audio629450.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must hold a PlaylistStatus name, since valueOf() throws on
                // anything else. Only ERROR_EXPANDING changes the UI.
                String error = intent.getStringExtra("com.solretia.son.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Hide Refresh while in an error state.
                            hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with the playlist on a background thread. It reads the activity's
     * fields directly, so activity must be set before execute(), as cacheConnection does.
     * doInBackground() returns true when any record changed, and onPostExecute() then redraws the
     * list on the UI thread.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Integer, Boolean> {
        Audio629450 activity;

        @Override
        protected final Boolean doInBackground(Object[] rces) {
            // Becomes true as soon as any record is updated. It is the only result the UI thread
            // gets back.
            boolean somethingChanged = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Both conditions are read once per run. A change in storage or network during the
                // loop is seen only by the next task.
                boolean storageAvailable = ConnectivityUtils.isAvailable();
                boolean downloadAllowed = ConnectivityUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    // Decided once per run. AudioItem.empty() is used when this list is not
                    // playing, so isSameTrack() below always has an object to compare with.
                    boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem =
                            (playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int size = activity.playlist.size();
                    // isCancelled() is checked before each item, so cancelling the task in
                    // onStop() ends the loop between items.
                    for (int i = 0; (i < size) && (!isCancelled()); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);

                        if (playlistItem != null) {
                            String fromUri = playlistItem.uri;
                            boolean thisIsPlayingItem = playlistItem.isSameTrack(playingItem);

                            if (activity.cacheService.containsItem(fromUri)) {
                                CacheItem item = activity.cacheService.getCacheItem(fromUri);
                                // A pinned entry stays pinned only while cache storage is available
                                // and its cached file exists on disk.
                                if (item.pinned) {
                                    // Unpin it unless cache storage is available and its file exists.
                                    if (!(storageAvailable && activity.hasCachedFile(item.fileName))) {
                                        // Counted as a change so the row redraws without its
                                        // pinned mark.
                                        activity.cacheService.setItemFlag(fromUri, false);
                                        somethingChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded but unpinned entry is pinned when storage is
                                    // available and its file exists; otherwise it is reset to
                                    // NONE. Both outcomes count as a change, so the row redraws
                                    // either way.
                                    if (storageAvailable && activity.hasCachedFile(item.fileName)) {
                                        activity.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    somethingChanged = true;
                                }

                                // Start download if on wifi and download is queued.
                                // Mark as stopped if it's not the playing item.
                                CacheItem.CacheState curState = item.state;
                                // A download starts only for queued, cacheable, non-live items,
                                // and only while downloads are allowed. Otherwise a queued item
                                // stays queued for a later run.
                                if (downloadAllowed && (curState == CacheItem.CacheState.QUEUED)) {
                                    if (playlistItem.isCacheable() && (!playlistItem.type.isLiveStream())) {
                                        activity.cacheService.download(playlistItem.uri);
                                    }
                                } else if ((curState == CacheItem.CacheState.PLAYING) ||
                                        (curState == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING mark left on any other track, or on
                                    // any track when another list plays, is turned into STOPPED.
                                    if (!playingThisList || !thisIsPlayingItem) {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        somethingChanged = true;
                                    }
                                }
                            }

                            // The playing track then gets a fresh state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused. If the
                            // service is neither playing nor paused, the record keeps whatever was
                            // set above.
                            if (playingThisList && thisIsPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    somethingChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    somethingChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the pin and downloaded checks run. No
                    // download starts and no play state is written.
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && (!isCancelled()); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);

                        if (playlistItem != null) {
                            String fromUri = playlistItem.uri;

                            if (activity.cacheService.containsItem(fromUri)) {
                                boolean somethingRemoved = false;

                                CacheItem item = activity.cacheService.getCacheItem(fromUri);
                                if (item.pinned) {
                                    // Unpin it unless cache storage is available and its file exists.
                                    if (!(storageAvailable && activity.hasCachedFile(item.fileName))) {
                                        activity.cacheService.setItemFlag(fromUri, false);
                                        somethingRemoved = true;
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (storageAvailable && activity.hasCachedFile(item.fileName)) {
                                            activity.cacheService.setItemFlag(fromUri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        somethingRemoved = true;
                                    }
                                }

                                if (somethingRemoved) {
                                    somethingChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return somethingChanged;
        }

        @Override
        protected final void onPostExecute(Boolean somethingChanged) {
            // The adapter is redrawn only when something really changed, so an idle reconciliation
            // doesn't rebind every row.
            if (!isCancelled() && somethingChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private boolean retainingConfig;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * This is the refresh menu item once onCreateOptionsMenu() has run and kept it, and null
     * otherwise. startProgressWhenReady remembers a showRefresh() request made while this is still
     * null, so the menu can apply it later.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;

    /**
     * needRefreshAction decides whether the refresh item stays in the menu. playlistExpandable
     * records that the tracks come through the playlist manager, which gates saving in onStop()
     * and reloading in onRestart(). Both flags survive recreation through the saved state.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * Holds the last text given to the title, even when the view could not be found. Comparisons
     * with the no-track string use it to tell the placeholder from a real title, and it is saved
     * and restored across recreation.
     */
    private String statusText;
    /**
     * -1 means unset; onCreate() fills in the default from AppColors. It is also passed to
     * AppColors.getName() for the fallback share text.
     */
    int accentColor = -1;
    /**
     * Background color for the footer, taken from the toolbar swatch when one is supplied.
     */
    private int toolbarColor;

    private LocalBroadcastManager localBroadcast;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The cache service instance arrives through cacheConnection. Its reference is kept after a
     * disconnect; only the flag changes.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private ServiceHolder cacheObserver;

    /**
     * Kept so onStop() can cancel a reconciliation that is still running.
     */
    private CacheUpdateTask cacheUpdateTask;

    // These hold the pending sound request while permissions are being requested.
    private int pendingRequestCode = -1;
    /**
     * Both hold -1 when no request is pending. Otherwise they carry the TYPE_* value and the row
     * position across the permission dialog and the system settings screen, and every end path
     * resets them to -1.
     */
    private int pendingTrack = -1;

    @Override
    public String[] getParentClassNamesArray() {
        // The resource array lists the screens this one can navigate back to.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false; // we will apply our own color
    }

    @Override
    protected boolean isParentReachable() {
        // Uses one static checker shared by every instance of this class.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio629450_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Vertical scroll of the track info dialog. It is saved in onSaveInstanceState(), applied
     * after layout in onPrepareDialog(), and reset to 0 whenever new info is shown.
     */
    int scrollY;

    /**
     * The fields the track info dialog displays. They are set before showDialog() and saved with
     * the instance state, so onPrepareDialog() can fill the views again after recreation.
     */
    String trackTitle;
    String album;
    String artist;
    String year;
    String shoutcast;
    String description;
    /**
     * The item whose info is being fetched. Non-null means a lookup is running; it is saved, so a
     * recreated activity knows that one was pending.
     */
    AudioItem trackItem;
    /**
     * The running lookup, which can be a stream, asset or url loader. It is kept so cancelling the
     * progress dialog or onDestroy() can cancel it.
     */
    TrackInfoTask trackInfoTask;

    // lastBadHtml is used to prevent repeatedly parsing html with errors on track info.
    volatile String lastBadHtml;

    /**
     * True while the info dialog is open. Its OK and cancel handlers clear it, and
     * onPrepareDialog() fills the views only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * Returns true for a non-null uri that differs from the last one marked bad. For example,
     * after a stream lookup fails with code -1 on a url, the same url returns false and no new
     * fetch starts for it.
     */
    private boolean isNewHtml(String htmlString) {
        return ((htmlString != null) &&
                (!htmlString.equals(lastBadHtml)));
    }

    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * serviceBound becomes true only in onServiceConnected(). bindRequested marks a bind that was
     * issued, so onStart() and playTrack() don't bind twice and onStop() unbinds even before the
     * connection arrived.
     */
    private boolean bindRequested = false;

    /**
     * Syncs the footer with the service. With no service, or with another list playing, everything
     * resets to zero and shows the no-track title. Otherwise it reads duration and position, sets
     * the title only when no real title shows, starts polling while playing and installs the seek
     * listener. The bar is looked up on every call because onStop() clears the field.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isPlayingThisList()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // If we're no longer playing, reset all the progress views
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (!audioService.hasTrack()) {
                    seekBar.setProgress(0);
                } else {
                    seekBar.setMax(audioService.getDuration());

                    // A real title already on screen is kept. The service text is used only when
                    // the view hasn't been found yet, nothing is set, or the placeholder shows.
                    if ((titleView == null) || (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        String text = audioService.getNowPlayingText();
                        setTrackTitle(text);
                    }

                    int pos = audioService.getPosition();
                    String currentTime = "0:00";
                    // The service reports -1 for an unknown position; that leaves the bar at the
                    // start and shows 0:00. The duration below follows the same -1 rule for the
                    // total label.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        currentTime = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTime);

                    int total = audioService.getDuration();
                    String totalTime = "0:00";
                    if (total != -1) {
                        totalTime = TimeFormat.format(total);
                    }
                    setTotalTime(totalTime);

                    if (audioService.isPlaying()) {
                        // Starts the polling loop. progressRunnable posts itself again only while
                        // playing, so the loop ends by itself on pause or stop.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. Progress set from code, by broadcasts or by
                        // the runnable, also reaches this listener with fromUser false and must
                        // not feed back into seekTo().
                        if (fromUser) {
                            if (audioService != null) {
                                // When another list is playing, a drag only moves the bar and the
                                // label; no seek is sent to the service.
                                if (isPlayingThisList()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Shows pause only while the service plays; updatePlayButtons() also checks that
                // this list is the one playing.
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Both the service and a playlist must exist. Returns true only when isSamePlaylist() matches
     * this list with the one the service holds.
     */
    private boolean isPlayingThisList() {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Tints set by applyTheme(). colorNormal colors the controls and text. colorActive colors the
     * shuffle and repeat indicators, and stays on them while those modes are off.
     */
    private int colorNormal = -536870913;
    private int colorActive = -536870913;
    /**
     * The current list for this screen. It may be replaced by the manager's loaded or expanded
     * list, or by the service's own instance when both match, so code should not hold on to an
     * older reference.
     */
    private Playlist playlist;

    private boolean canWriteSettings() {
        // Below API 23 (M) write access to system settings is granted at install. From M on, the
        // user must grant it on the system settings screen.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? true : Settings.System.canWrite(this);
    }

    private boolean isPhone() {
        TelephonyManager service = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony service counts as a phone. Only PHONE_TYPE_NONE returns false, which
        // hides the ringtone menu item and blocks setting a ringtone.
        return ((service == null) || (service.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isStorageMounted() {
        return android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
    }

    /**
     * Builds the share text for an item. With a title, present artist, album and year follow in
     * parentheses, then the uri if hasUrl() holds; without a title the uri alone is used. For
     * example, title "Song", artist "A" and album "B" give "Song (A, B)" inside the listening_to
     * string. A null item still returns that string with an empty name.
     */
    private String nowPlayingText(AudioItem item) {
        String name = "";
        if (item != null) {
            name = item.title;
            // Without a title, no artist, album or year is added, and the uri is used whether or
            // not hasUrl() holds.
            if (name == null || name.length() <= 0) {
                name = "";
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    name = item.uri;
                }
            } else {
                String artistValue = item.artist;
                String album = item.album;
                String year = item.year;

                boolean notEmpty = ((artistValue != null) && (artistValue.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // Items are joined with commas in the fixed order artist, album, year, and missing
                // ones are skipped; for example album and year alone give " (B, Y)".
                if (notEmpty || hasAlbum || hasYear) {
                    name += " (";

                    if (notEmpty) {
                        name += artistValue;
                        if (hasAlbum) {
                            name += ", " + album;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasAlbum) {
                        name += album;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasYear) {
                        name += year;
                    }

                    name += ")";
                }

                // The uri is appended only when hasUrl() holds, with a space before it when some
                // text is already present.
                if (item.hasUrl()) {
                    if (name.length() > 0) {
                        name += " ";
                    }

                    name += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, name);
    }

    private SeekBar seekBar;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast is reused, so quick mode changes replace the text on screen instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    private void updatePlayButtons(boolean play) {
        // Pause shows in place of play only when play is requested and this list is the one
        // playing. The two buttons always take opposite visibility.
        boolean showingPause = (play && isPlayingThisList());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Created on the main thread, so runnables posted from background lookup callbacks run on the
     * UI thread.
     */
    private final Handler handler = new Handler();

    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Phase of the blink: the next tick shows the time when true and hides it when false.
     */
    private boolean blinkOn = false;

    // Blinks the current time while paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time view's visibility. Nothing happens before the view has been
            // looked up by setCurrentTime().
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the timer and forces the time visible, so stopping during the hidden phase doesn't
     * leave it blank. It acts only once the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns the bar and the time label to zero. The total time and the title are left as they
     * are.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * statusText is updated even when the view can't be found, so the saved state and the
     * placeholder checks stay correct.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Polls the service once per second while playing. When the service returns -1, the bar
     * receives -1, which SeekBar clamps to 0, and the label shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);

                        String text = TimeFormat.format(pos);
                        setCurrentTime(text);
                    } else {
                        seekBar.setProgress(pos);

                        String text = "0:00";
                        setCurrentTime(text);
                    }

                    // It posts itself again only while playing. A pause or stop lets the loop end,
                    // and updatePlayerUi() starts it again.
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Starts a track by row position. It marks the row current in the list, gives the service this
     * playlist and sends the play action with the index. Nothing is sent when the adapter has no
     * item at that position or the service isn't connected yet.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The cast relies on refreshList() having installed a PlaylistAdapter, and recyclerView
        // must already be set, as onCreate() does.
        PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Auto-play is turned off so the service plays only the track requested here.
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, Audio629450.this, audioService.getClass());
            serviceIntent.putExtra("com.solretia.son.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            // Force update when playing is initiated
            titleView = null;

            // If the connection hasn't arrived yet, binding now lets onServiceConnected() refresh
            // the UI. Otherwise the UI is refreshed directly.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Takes the service from the binder's serviceRef and refreshes the UI, then reconciles
     * playlists. A service without a list gets this one; a service already holding the same list
     * lends its own instance, so both sides share the current index and state. Pending auto-play
     * requests run last, once the service has the right list.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder localBinder = (ServiceBinder) service;
            // The binder is cast to ServiceBinder, so this connection only works with services
            // that return that type.
            audioService = (AudioService) localBinder.serviceRef.get();
            serviceBound = true;

            updatePlayerUi();

            if ((audioService != null) && isPlayingThisList()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // Sync the service's playlist with this one.
            if (playlist != null && audioService != null) {
                Playlist currentList = audioService.getPlaylist();
                // An empty service list counts the same as none, so it takes this screen's list.
                if ((currentList == null) || (currentList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(currentList)) {
                        // Adopts the service's instance so the current index and play state match
                        // what plays; the adapter is pointed at it too. A different playlist on
                        // the service is left alone.
                        playlist = currentList;

                        // Preserve the AudioService's settings.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(currentList);
                        }
                    }
                }

                // A launch track request wins over a pending play of the first track. Both are
                // cleared after use, so a later reconnect doesn't start them again. This runs only
                // when playlist is non-null.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are updated after any playlist swap, since the modes may come from the adopted
            // list when none are stored.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called when the service's process goes away; normal unbinding happens in onStop().
            serviceBound = false;
        }
    };

    /**
     * Selects the shared cache file, merges this screen's own cache file into it and deletes that
     * file, then starts a reconciliation. The order matters: the merge must finish before the task
     * reads the records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder localBinder = (ServiceBinder) service;
            cacheService = (AudioCacheService) localBinder.serviceRef.get();
            cacheBound = true;

            // Select the cache file.
            cacheService.selectFile("audio_cache.dat");

            // Merge this activity's own cache file into it.
            cacheService.mergeAndDelete("Audio629450_cache.dat");
            // AsyncTask instances can run only once, so each connection starts a fresh task.
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.activity = Audio629450.this;
            cacheUpdateTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The service reference itself is kept; only the flags and the observer are cleared.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as -1 for a row no longer bound to the adapter, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu. Each item's id is the row position and its group is the action,
     * and onContextItemSelected() reads both back. Track info is offered only for a real item, and
     * the ringtone item also needs a phone. An invalid position gives an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneItem && isPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationItem) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids for context menu items. The first three equal TYPE_* so one number serves both.
     * onCreateItemContextMenu() adds only groups 1 to 4 and 6; the rest are handled below when
     * they arrive.
     */
    private static final int GROUP_TYPE_RINGTONE = 1;
    private static final int GROUP_TYPE_NOTIFICATION = 2;
    private static final int GROUP_TYPE_ALARM = 3;
    private static final int GROUP_TYPE_SHARE = 4;
    private static final int GROUP_TYPE_AUDIO_TRACK_INFO = 6;
    private static final int GROUP_TYPE_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_TYPE_CACHE_DOWNLOAD = 12;
    private static final int GROUP_TYPE_CACHE_DATABASE_DELETE = 13;
    private static final int GROUP_TYPE_CONTINUE = 14;
    private static final int GROUP_TYPE_END = 15;
    private static final int GROUP_TYPE_PAUSE = 16;
    private static final int GROUP_TYPE_STOP = 17;
    private static final int GROUP_TYPE_RESET = 18;
    private static final int GROUP_TYPE_CACHE_DELETE = 19;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set when the menu was built, and -1 skips the
        // switch entirely.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case GROUP_TYPE_RINGTONE:
                    if (showRingtoneItem) {
                        // Writing system settings needs its own grant first. When the settings
                        // screen returns, onActivityResult() calls setAsSound() again with the
                        // pending values.
                        if (canWriteSettings()) {
                            setAsSound(TYPE_RINGTONE, position);
                        } else {
                            requestWriteSettings(TYPE_RINGTONE, position);
                        }
                    }
                    break;

                case GROUP_TYPE_NOTIFICATION:
                    if (showNotificationItem) {
                        if (canWriteSettings()) {
                            setAsSound(TYPE_NOTIFICATION, position);
                        } else {
                            requestWriteSettings(TYPE_NOTIFICATION, position);
                        }
                    }
                    break;

                case GROUP_TYPE_ALARM:
                    if (showAlarmItem) {
                        if (canWriteSettings()) {
                            setAsSound(TYPE_ALARM, position);
                        } else {
                            requestWriteSettings(TYPE_ALARM, position);
                        }
                    }
                    break;

                case GROUP_TYPE_SHARE:
                    if (showShareItem) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(position);
                            if (playlistItem != null) {
                                // nowPlayingText() always wraps the name in the listening_to
                                // string, so the fallback below is used only when that formatting
                                // produces an empty result.
                                String title = nowPlayingText(playlistItem);

                                String text;
                                if ((title == null) || (title.length() == 0)) {
                                    text = getString(R.string.listening_to,
                                            AppColors.getName(Audio629450.this, accentColor));
                                } else {
                                    text = title;
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(Audio629450.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio629450.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case GROUP_TYPE_AUDIO_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            // Stored so that onPrepareDialog() for the progress dialog knows which
                            // item to look up.
                            trackItem = playlistItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                // Queues a download that starts playback when it finishes. The request carries a
                // play intent for AudioService with the position and playlist id, and inside it a
                // load intent so this screen's playlist file can be loaded first. Each
                // PendingIntent gets a fresh request code from IdGenerator, so an older pending
                // intent with the same target is not reused.
                case GROUP_TYPE_CACHE_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);
                        if ((downloadItem != null) && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                            String downloadUri = downloadItem.uri;

                            // Create PendingIntents for the behaviors we want when everything is set.
                            int playIntentRequestCode = IdGenerator.next();
                            Playlist downloadPlaylist = playlist ;
                            String title = downloadItem.title;
                            Intent playIntent = new Intent("com.solretia.son.audio.action.PLAY",
                                    null, Audio629450.this, AudioService.class);
                            playIntent.putExtra("com.solretia.son.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
                            if (downloadPlaylist != null) {
                                playIntent.putExtra("com.solretia.son.extra.PLAYLIST_ID", downloadPlaylist.id);
                            }
                            playIntent.putExtra("com.solretia.son.extra.PLAYLIST_MANAGER_PREFIX", Audio629450_PlaylistManager.getActionPrefix());
                            if ((title != null) && (!title.isEmpty())) {
                                playIntent.putExtra("com.solretia.son.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio629450_PlaylistManager.createLoadIntent(Audio629450.this, PLAYLIST_FILENAME);
                            PendingIntent pendingLoad = PendingIntent.getService(Audio629450.this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.solretia.son.extra.PLAYLIST_LOAD_INTENT", pendingLoad);

                            PendingIntent autoPlayIntent = PendingIntent.getService(Audio629450.this, playIntentRequestCode, playIntent, 0);

                            if (autoPlayIntent != null) {
                                // With the cache service bound, the request goes to it directly.
                                // Otherwise a started service intent carries the same uri and
                                // autoplay intent.
                                if (cacheService != null) {
                                    cacheService.requestDownload(downloadUri, false, true, autoPlayIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.solretia.son.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.solretia.son.extra.FROM_URI", downloadUri);
                                    serviceIntent.putExtra("com.solretia.son.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.solretia.son.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(serviceIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio629450.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case GROUP_TYPE_CACHE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);
                        if ((downloadItem != null) && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                            // Same rule as above: only cacheable, non-live items are downloaded,
                            // directly or through a started service.
                            if (cacheService == null) {
                                Intent serviceIntent = new Intent("com.solretia.son.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.solretia.son.extra.FROM_URI", downloadItem.uri);
                                serviceIntent.putExtra("com.solretia.son.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            } else {
                                cacheService.download(downloadItem.uri);
                            }
                        }
                    }
                    break;
                }

                case GROUP_TYPE_CACHE_DATABASE_DELETE: {
                    if (playlist != null && cacheService != null) {
                        AudioItem deleteItem = playlist.getItem(position);
                        if (deleteItem != null) {
                            // The database delete action cancels the item's download in the cache
                            // service; it needs the service to be bound.
                            cacheService.cancelDownload(deleteItem.uri);
                        }
                    }
                    break;
                }

                // Continue and end both play the track again from its row through playTrack().
                case GROUP_TYPE_CONTINUE:
                case GROUP_TYPE_END:
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case GROUP_TYPE_PAUSE:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only on the row that is current in the list the
                        // service is playing. Any other row is ignored.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent i = new Intent(audioService.getPauseAction(),
                                    null, Audio629450.this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;

                case GROUP_TYPE_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent i = new Intent(audioService.getStopAction(),
                                    null, Audio629450.this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;

                case GROUP_TYPE_RESET:
                    if (audioService != null && playlist != null) {
                        // Reset rewinds the playing track to 0 and clears its stored value in the
                        // cache. For other rows only the stored value is cleared, and only while
                        // the cache service is bound; for example, resetting row 3 while row 5
                        // plays just zeros row 3's record.
                        boolean canStop = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        boolean updatePlaylist = false;
                        if (canStop) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemValue(playlist.getItemKey(position), 0);
                            }

                            updatePlaylist = true;
                        } else if (cacheService != null) {
                            cacheService.setItemValue(playlist.getItemKey(position), 0);
                            updatePlaylist = true;
                        }

                        if (updatePlaylist) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case GROUP_TYPE_CACHE_DELETE: {
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(position);
                        if (deleteItem != null) {
                            if (cacheService == null) {
                                Intent serviceIntent = new Intent("com.solretia.son.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.solretia.son.extra.FROM_URI", deleteItem.uri);
                                startService(serviceIntent);
                            } else {
                                cacheService.deleteCached(deleteItem.uri);
                            }
                        }
                    }
                    break;
                }

                default:
                    // Unknown groups go to the superclass, and so does a -1 id below.
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * REQUEST_WRITE_SETTINGS_RESULT is matched in onActivityResult(). The two dialog ids are for
     * the managed showDialog() mechanism.
     */
    private static final int REQUEST_WRITE_SETTINGS_RESULT = 50;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private View dialogView;

    /**
     * Builds each managed dialog once per id. The framework reuses it and calls onPrepareDialog()
     * before each show, which is where the content is filled. removeDialog() discards the
     * instance, so the next show builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept so onPrepareDialog() and onSaveInstanceState() can reach the dialog's
                // views.
                dialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(dialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate progress shown while a lookup runs; cancelling it stops the
                // lookup.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Acts only when a task is running. cancel(true) may interrupt it, and
                        // removing the dialog makes the next lookup build a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackItem = null;
                            Audio629450.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * For the info dialog it fills each section from the fields. For the progress dialog it starts
     * the lookup: live streams go to StreamInfoLoader, assets to AssetMetadataTask on an opened
     * descriptor, and other tracks to UrlMetadataTask. Results are posted back to the UI thread.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && (dialogView != null)) {
                    TextView titleTextView = (TextView) dialogView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or null title shows the no-title string.
                        titleTextView.setText((trackTitle != null) && (trackTitle.length() > 0) ?
                                trackTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeadingView = dialogView.findViewById(R.id.artist_heading);
                    View artistLineView = dialogView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) dialogView.findViewById(R.id.artist_text);
                    // Every section follows one rule: a non-empty value shows its heading, line
                    // and text, and an empty one hides all three, so the dialog never shows empty
                    // headings.
                    if ((artist != null) && (artist.length() > 0)) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setText(artist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = dialogView.findViewById(R.id.album_heading);
                    View albumLineView = dialogView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) dialogView.findViewById(R.id.album_text);
                    if ((album != null) && (album.length() > 0)) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setText(album);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = dialogView.findViewById(R.id.year_heading);
                    View yearLineView = dialogView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) dialogView.findViewById(R.id.year_text);
                    if ((year != null) && (year.length() > 0)) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setText(year);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View stationHeadingView = dialogView.findViewById(R.id.shoutcast_heading);
                    View stationLineView = dialogView.findViewById(R.id.shoutcast_line);
                    TextView stationTextView = (TextView) dialogView.findViewById(R.id.shoutcast_text);
                    if ((shoutcast != null) && (shoutcast.length() > 0)) {
                        if (stationHeadingView != null) {
                            stationHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (stationLineView != null) {
                            stationLineView.setVisibility(View.VISIBLE);
                        }

                        if (stationTextView != null) {
                            stationTextView.setText(shoutcast);
                            stationTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (stationHeadingView != null) {
                            stationHeadingView.setVisibility(View.GONE);
                        }
                        if (stationLineView != null) {
                            stationLineView.setVisibility(View.GONE);
                        }
                        if (stationTextView != null) {
                            stationTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = dialogView.findViewById(R.id.description_heading);
                    View descriptionLineView = dialogView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) dialogView.findViewById(R.id.description_text);
                    if ((description != null) && (description.length() > 0)) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setText(description);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll restore is tied to the description section. It is posted
                            // because scrollTo() before layout has nothing to scroll yet.
                            final ScrollView scrollView = (ScrollView) dialogView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the saved scroll position once the view is laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, scrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = trackItem;
                if (item != null) {
                    // For live streams, a uri already marked bad skips the network and shows only
                    // the item's own fields.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            trackItem = item;

                            StreamInfoLoader.FetchListener listener =
                                    new StreamInfoLoader.FetchListener() {
                                        @Override
                                        public void onInfoLoaded(final ShoutcastInfo result) {
                                            // A null result, which follows an error, shows the
                                            // item's fields alone.
                                            showTrackInfo(item, result);
                                        }

                                        @Override
                                        public void onError(String url, int code) {
                                            // Only ids -3 and -1 mark the uri as bad; other
                                            // errors may pass, so the uri is asked again.
                                            if (code == -3 || code == -1) {
                                                lastBadHtml = url;
                                            }
                                        }
                                    };
                            StreamInfoLoader loader = new StreamInfoLoader(listener);
                            trackInfoTask = loader;
                            // The fetch runs in the background; the listener calls
                            // showTrackInfo(), which posts its work to the handler.
                            loader.execute(new String[]{item.uri});
                        } else {
                            // showTrackInfo() compares against empty() and then shows only the
                            // item's title and description.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        trackItem = item;

                        TrackInfoListener listener =
                                    new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(final TrackInfo metadata) {
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The progress dialog is removed first so it doesn't
                                                // stay under the info dialog.
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);

                                                trackInfoTask = null;
                                                trackItem = null;

                                                // A null result shows only a toast, with no info
                                                // dialog. A file without a title tag shows the
                                                // item's title.
                                                if (metadata != null) {
                                                    trackTitle = (metadata.title != null && metadata.title.length() > 0)
                                                            ? metadata.title : item.title;
                                                    album = metadata.album;
                                                    artist = metadata.artist;
                                                    year = metadata.year;
                                                    shoutcast = "";
                                                    description = item.description;
                                                    // A new info dialog opens at the top.
                                                    scrollY = 0;
                                                    showingTrackInfo = true;
                                                    showDialog(DIALOG_TRACK_INFO);
                                                } else {
                                                    Toast.makeText(Audio629450.this, R.string.error_track_info_not_available, Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });
                                    }
                                }
                            };

                        // Asset tracks may sit under the playlist's folder; for example folder
                        // "audio" and uri "a.mp3" open "audio/a.mp3".
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String fromUri = item.uri;
                                String selectedFolder = playlist.folder;
                                if ((selectedFolder != null) && (!"".equals(selectedFolder))) {
                                    fromUri = selectedFolder + "/" + fromUri;
                                }

                                // openFd() throws an IOException for a missing asset or one stored
                                // compressed in the package, which leads into the catch.
                                assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(fromUri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Audio629450.this, R.string.error_track_info_not_available, Toast.LENGTH_LONG).show();
                                            Audio629450.this.showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlMetadataTask urlTask = new UrlMetadataTask(listener);
                            trackInfoTask = urlTask;
                            urlTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item there is nothing to look up, so the progress dialog is removed
                    // with an error toast.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Audio629450.this, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    // Ends a lookup: the task and item are cleared, so onSaveInstanceState() no longer saves a
    // lookup in progress.
    void resetTrackInfo() {
        trackInfoTask = null;
        trackItem = null;
    }

    // Runs after the fields are set: a new info dialog starts at the top.
    void updateTrackInfoViews() {
        scrollY = 0;
    }

    // Runs before the info dialog is shown. onPrepareDialog() fills every view of it, so nothing
    // is left to do here.
    void prepareTrackInfoDialog() {
    }

    /**
     * Turns a station result into dialog fields on the UI thread. A real result puts the song
     * title after the item title, separated by a blank line, and lists status, listeners, peak,
     * maximum and bitrate one per line. An empty or null result shows only the item's title and
     * description. The lookup state is cleared at once, before the posted work runs.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo result) {
        trackInfoTask = null;
        trackItem = null;
        if (handler != null) {
            final AudioItem finalItem = item;
            final ShoutcastInfo finalResult = result;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The result is compared with == to what empty() returns, so only that value
                    // counts as no result.
                    if (finalResult != null && finalResult != ShoutcastInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");

                        String shoutcastTitle = finalResult.getSongTitle();
                        if (shoutcastTitle.length() > 0) {
                            // For example, item title T and song S give T, a blank line, then S.
                            // An empty song title leaves just T.
                            shoutcastTitle = finalItem.title + lineSep + lineSep + shoutcastTitle;
                            trackTitle = shoutcastTitle;
                        } else {
                            trackTitle = finalItem.title;
                        }

                        String shoutcastString = "";
                        // A status of 0 shows offline; any other value shows online.
                        shoutcastString += getString((finalResult.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                        );
                        shoutcastString += lineSep;
                        shoutcastString += getString(R.string.metadata_current_listeners,
                                finalResult.currentListeners, finalResult.uniqueListeners);
                        shoutcastString += lineSep;
                        shoutcastString += getString(R.string.metadata_peak_listeners, finalResult.peakListeners);
                        shoutcastString += lineSep;
                        shoutcastString += getString(R.string.metadata_max_listeners, finalResult.maxListeners);
                        shoutcastString += lineSep;
                        shoutcastString += getString(R.string.metadata_bitrate, finalResult.bitrate);

                        // Station results carry no album, artist or year, so those sections are
                        // hidden.
                        album = "";
                        artist = "";
                        year = "";
                        shoutcast = shoutcastString;
                        description = finalItem.description;
                    } else {
                        trackTitle = finalItem.title;

                        album = "";
                        artist = "";
                        year = "";
                        shoutcast = "";
                        description = finalItem.description;
                    }
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(finalItem.uri);
                }
            });
        }
    }

    /**
     * Position requested by the launch intent, or -1 for none.
     */
    private int autoPlayTrack = -1;

    private boolean autoPlayPending;

    /**
     * The order of steps matters here. The footer stub is inflated before the buttons are looked
     * up, recyclerView is set before any playlist work, and the saved state is read before the
     * playlist load is chosen, because an open or pending info dialog changes the accepted file
     * age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio629450_activity_title);

        ViewStub footerStub = (ViewStub)findViewById(R.id.music_controls);
        if (footerStub != null) {
            int musicControlsId = R.layout.music_controls;

            footerStub.setLayoutResource(musicControlsId);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            footerStub.setInflatedId(-1);
            View footerStubLayout = footerStub.inflate();
            if (footerStubLayout == null) {
                footerStub.setVisibility(View.GONE);
            }
        }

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

        this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        // Rows don't change the list's own size, so RecyclerView can skip relayout of the whole
        // list when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppColors.getDefault(this);
        }

        // Restore instance state.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // track info
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Every key read here must match the one written in onSaveInstanceState() exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (trackItem != null);

            // current track info
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            album = savedInstanceState.getString("TrackInfoAlbum");
            artist = savedInstanceState.getString("TrackInfoArtist");
            year = savedInstanceState.getString("TrackInfoYear");
            shoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            description = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // refresh action
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent parentIntent = getIntent();
        // Launch extras are read only on a fresh start, so recreating the activity does not start
        // the track again.
        if (parentIntent != null && savedInstanceState == null) {
            autoPlayTrack = parentIntent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            parentIntent.getBooleanExtra("fromNotification", false);
        }

        // Initialize the playlist.
        autoPlayPending = false;
        // Prevents us from overwriting something already in progress.
        if (!Audio629450_PlaylistManager.isLoadingOrExpanding(Audio629450.this)) {
            // Expandable lists go through the manager. It loads the saved file if it is young
            // enough, and a failed load leads to expansion through the receiver. Normally only a
            // file under one day old (86400000 ms) is accepted; with an info dialog open or
            // pending, 0 is passed instead.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio629450_track_types, R.array.Audio629450_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                boolean recentOnly = !(showingTrackInfo || gettingTrackInfo);
                loadPlaylist(recentOnly
                        ? 86400000L // 1 day
                        : 0L);
            } else {
                // A list that can't be expanded is built at once from the resource arrays with the
                // current modes and shown immediately. No file or manager is involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio629450/playlist_1075169_794668_629450";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio629450_track_files,
                        R.array.Audio629450_track_titles, R.array.Audio629450_track_descriptions,
                        R.array.Audio629450_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();

                refreshList();
            }
        } else {
            // While the manager is busy, only a fresh start recomputes the flags; a restore keeps
            // the saved ones.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio629450_track_types, R.array.Audio629450_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio629450_PlaylistManager.isExpanding(Audio629450.this)) {
                // If already expanding, just show the progress.
                showRefresh();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContentLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = windowManager.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 uses the theme's toolbar color until onToolbarSwatchReady() supplies a real one.
        applyTheme(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        // -1 means no swatch color, so the footer keeps its current background.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout footerLayout = (LinearLayout) Audio629450.this.findViewById(R.id.music_controls);
            if (footerLayout != null) {
                footerLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(textColor);
    }

    /**
     * The parameter hides the accentColor field. -1 selects the theme's active color, and any
     * other value is used as is. colorActive then becomes the theme's inactive color based on
     * colorNormal when the toolbar theme attribute resolves; otherwise it equals colorNormal.
     */
    private void applyTheme(int accentColor) {
        if (accentColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                colorNormal = ThemeUtils.getActiveColor(ThemeUtils.resolveStyle(this, themeId));
            }
        } else {
            colorNormal = accentColor;
        }

        colorActive = colorNormal;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            colorActive = ThemeUtils.getInactiveColor(ThemeUtils.resolveStyle(this, themeId), colorNormal);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(colorNormal);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(colorNormal);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(colorNormal);
        }
    }

    /**
     * Checks the submenu items that match the stored modes each time the menu opens, so changes
     * made with the footer buttons show up here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode sMode = getShuffleMode();

                int shuffleModeId = (sMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = submenu.findItem(shuffleModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode rMode = getRepeatMode();

                int repeatModeId;
                switch (rMode) {
                    // Any unknown mode is treated as OFF.
                    default:
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = submenu.findItem(repeatModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The result is this flag or the superclass's answer. The shuffle items leave it false, so
        // the superclass also sees them.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String text = "";

                // Share prefers the service's current track and adds its url. Without a track it
                // uses this list's current item, and with neither it falls back to the generic
                // text.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasUrl()) {
                            if (text.length() > 0) {
                                text += " ";
                            }

                            text += currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        text = nowPlayingText(playlist.getCurrentItem());
                    }
                }

                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.listening_to,
                            AppColors.getName(Audio629450.this, accentColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(),
                            null, Audio629450.this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;

            case R.id.refresh:
                saveScroll();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(Audio629450.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                handled = false;
                break;

            case R.id.repeat_mode_off:
                // The repeat items need a playlist; without one they fall through to the
                // superclass.
                if (playlist != null) {
                    Playlist.RepeatMode rMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(rMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode rMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(rMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode rMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(rMode, null);
                    handled = true;
                }
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Handles the footer buttons. Commands go to the service as started intents, while prev and
     * next fall back to moving this list's index when another list plays.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this list to the service and starts from the list's
                    // current index, or 0 without a list, so pressing play switches the service to
                    // this screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent i = new Intent(audioService.getPlayAction(),
                            null, Audio629450.this, audioService.getClass());
                    i.putExtra("com.solretia.son.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
                    startService(i);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio629450.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio629450.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When this list isn't playing, prev and next only move the list's current index
                // locally and redraw; the next play starts from there.
                if (isPlayingThisList()) {
                    startService(new Intent(audioService.getPrevAction(), null, Audio629450.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio629450.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisList()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio629450.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio629450.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes. The repeat button cycles OFF,
                // ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode rMode = getRepeatMode();
                switch (rMode) {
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

    /**
     * Asks the manager to rebuild the list from the resource arrays and save it afterwards. A new
     * playlist with key, modes and owner is put into the manager's shared slot before the intent
     * is sent, and the result comes back as a PLAYLIST_EXPANDED broadcast. The key must match the
     * one used in onCreate(), so both builds count as the same list.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.solretia.son.Audio629450.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio629450_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio629450/playlist_1075169_794668_629450";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio629450_PlaylistManager.setSharedPlaylist(expander.build());
        serviceIntent.putExtra("com.solretia.son.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629450_track_files);
        serviceIntent.putExtra("com.solretia.son.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629450_track_titles);
        serviceIntent.putExtra("com.solretia.son.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629450_track_descriptions);
        serviceIntent.putExtra("com.solretia.son.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629450_track_types);
        serviceIntent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.solretia.son.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        // The progress shows until the expanded or error broadcast calls hideRefresh().
        showRefresh();
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use, and restores the
     * saved scroll. Auto-play requests are then handled once both the playlist and the service
     * exist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio629450));
        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScroll();

        // Start a requested track once both the playlist and the service are available.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Auto-play never interrupts: it starts only when the service is stopped, or
                // paused on another list. Paused on this same list keeps the pause and only clears
                // the request.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // With no request pending there is nothing to clear, so the method returns early.
                if (!autoPlayPending) {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    private int displayRotation = -1;

    /**
     * A named file shared by all instances, unlike getPreferences(), which is per activity class.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(PREFS_FILE_KEY, MODE_PRIVATE);
    }

    /**
     * The stored preference wins. The playlist, the service and OFF are fallbacks, but because
     * loadRepeatMode() returns OFF when the key is absent, they apply only if the preferences
     * object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode rMode = loadRepeatMode();

        if (rMode == null) {
            if (playlist != null) {
                rMode = playlist.repeatMode;
            } else if (audioService != null) {
                rMode = audioService.getRepeatMode();
            } else {
                rMode = Playlist.RepeatMode.OFF;
            }
        }
        return rMode;
    }

    /**
     * Same order of sources as getRepeatMode(), with SEQUENTIAL as the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode sMode = loadShuffleMode();

        if (sMode == null) {
            if (playlist != null) {
                sMode = playlist.shuffleMode;
            } else if (audioService != null) {
                sMode = audioService.getShuffleMode();
            } else {
                sMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return sMode;
    }

    /**
     * Applies the mode to the service, the list and the icon, then stores it with commit(), which
     * writes synchronously. A non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode rMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(rMode);
        }
        if (playlist != null) {
            playlist.repeatMode = rMode;
        }
        updateRepeatIcon(rMode);

        // Save for future use.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_REPEAT_MODE_KEY, rMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Turning shuffle on shuffles this list, then sets the service's list too and shuffles it
     * unless hasSameOrder() reports that it already matches this list. Turning it off only changes
     * the mode fields.
     */
    private void setShuffleMode(Playlist.ShuffleMode sMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = sMode;
            if (sMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioList = (audioService != null ? audioService.getPlaylist() : null);
        if (audioList != null) {
            audioList.shuffleMode = sMode;
            if (sMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameOrder = (playlist != null ? audioList.hasSameOrder(playlist) : false);
                if (!sameOrder) {
                    audioList.shuffle();
                }
            }
        }

        updateShuffleIcon(sMode);

        // Save for future use.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_SHUFFLE_MODE_KEY, sMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Reads both modes through the getters, so the icons follow the stored preferences first.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                // Created once with empty text; later calls only change the text and show it
                // again.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);

                toast.show();
            }
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences settings = getPrefs();
        Playlist.RepeatMode rMode = null;
        if (settings != null) {
            String modeString =
                    settings.getString(PLAYLIST_REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            // A stored name that isn't a RepeatMode constant makes valueOf() throw.
            rMode = Playlist.RepeatMode.valueOf(modeString);
        }

        return rMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences settings = getPrefs();
        Playlist.ShuffleMode sMode = null;
        if (settings != null) {
            String modeString =
                    settings.getString(PLAYLIST_SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            // Same rule as for repeat: an unknown stored name throws.
            sMode = Playlist.ShuffleMode.valueOf(modeString);
        }

        return sMode;
    }

    private void restoreScroll() {
        // Restores the scroll position saved by saveScroll().
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int firstChild = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                // Brings the saved first row into view; 0 is used when nothing was saved.
                layoutManager.scrollToPosition(firstChild);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 mapped to 0, for example when no row is fully
     * visible. It also stores the list's playback state and current index under the player keys.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int firstChild = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstChild == -1) {
                firstChild = 0;
            }

            // Saves the scroll position to the preferences of this activity.
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstChild);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Every key here must match the one read in onCreate(). The scroll position is taken from the
     * live dialog view, so an open dialog saves where the user actually is.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackItem != null) {
            outState.putParcelable("GettingTrackInfo", trackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (dialogView != null)) {
            View scrollView = dialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", album);
        outState.putString("TrackInfoArtist", artist);
        outState.putString("TrackInfoYear", year);
        outState.putString("TrackInfoShoutcast", shoutcast);
        outState.putString("TrackInfoDescription", description);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * maxAge in milliseconds is passed to the manager. The answer comes back as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent("com.solretia.son.Audio629450.PlaylistManager.action.LOAD", null,
                this, Audio629450_PlaylistManager.class);
        serviceIntent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.solretia.son.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved on every pause so refreshList() can restore it later.
        saveScroll();

        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds both services once per start and registers the three receivers; onStop() undoes all of
     * it. The last step refreshes the player UI, which shows the no-track state until the audio
     * connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(Audio629450.this);

        // Both binds share the single bindRequested flag, so onStop() unbinds both together.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent i = new Intent("com.solretia.son.audio.action.START", null, Audio629450.this, AudioService.class);
            i.putExtra("com.solretia.son.extra.PLAYER_TYPE", 0);

            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.solretia.son.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.solretia.son.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.solretia.son.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.solretia.son.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.solretia.son.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.solretia.son.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.solretia.son.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.solretia.son.Audio629450.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.solretia.son.Audio629450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.solretia.son.Audio629450.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.solretia.son.Audio629450.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.solretia.son.Audio629450.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        updatePlayerUi();
    }

    /**
     * The manager reads the list from its shared slot, so the slot is set just before the save
     * intent starts.
     */
    private void savePlaylistFile() {
        Intent manImplicit = new Intent("com.solretia.son.Audio629450.PlaylistManager.action.SAVE", null,
                Audio629450.this, Audio629450_PlaylistManager.class);
        manImplicit.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio629450_PlaylistManager.setSharedPlaylist(playlist);
        startService(manImplicit);
    }

    // Makes the service's playlist match the given one, keeping the service's current track.
    private void updatePlayerPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.prepare();
                // Nothing changes when the service's list differs from this screen's and is not
                // the same playlist as the new one. Otherwise the new list's current index is
                // aligned with the track the service is playing.
                if (!currentList.isEqualTo((Object) playlist)) {
                    if (!currentList.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = currentList.getCurrentIndex();
                    // For example, service index 2 still holding the playing item keeps 2.
                    // Otherwise the playing item is searched for in the new list, first as an item
                    // and then by its uri, and -1 leaves the index unchanged.
                    if (index == -1 || !AudioItem.areSame(currentList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied whenever the service has a list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only for a non-empty name whose path, resolved by the cache service, exists on disk. It
     * runs on the cache task's background thread.
     */
    private boolean hasCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * The request code is the TYPE_* value passed in setAsSound(), and a granted storage
     * permission sets the pending track as that sound. Both pending values are cleared afterwards
     * whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case TYPE_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrack, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }
            case TYPE_NOTIFICATION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrack, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }
            case TYPE_ALARM: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrack, RINGTONE_TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrack = -1;
    }

    /**
     * Only for manager-backed lists: ads are refreshed, then the manager's last finished step is
     * redone. A completed expansion is expanded again, and a saved file is loaded if it is under a
     * day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio629450_PlaylistManager.getStatus(this);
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
    public void onStop() {
        super.onStop();

        // Saves only when the manager isn't already saving or expanding, so its shared slot isn't
        // overwritten in the middle of an operation.
        if (playlistExpandable) {
            // We're not saving while the manager is busy.
            if (!Audio629450_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (cacheUpdateTask != null) {
            // Cancelling lets the background loop stop between items and skips the redraw.
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbinds whenever a bind was requested, even if the connection hadn't arrived yet.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            unbindService(cacheConnection);

            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again on their next use.
        titleView = null;
        seekBar = null;

        hideRefresh();
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled so its callbacks don't post to a dying activity, and the blink
        // timer stops.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Needs permission to write external storage. With it, the sound is set at once. Without it, a
     * rationale dialog appears when the platform suggests one, and its OK button requests the
     * permission; otherwise the permission is requested directly. The pending fields carry the
     * choice to onRequestPermissionsResult().
     */
    private void setAsSound(int type, int track) {
        pendingRequestCode = type;
        pendingTrack = track;
        int permissionState =
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrack = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio629450.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                            }
                        });
            } else {
                // The TYPE_* value doubles as the request code, so the result handler knows which
                // sound to set.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Set sound.
            switch (type) {
                case TYPE_RINGTONE:
                    setRingtone(track, RINGTONE_TYPE_RINGTONE);
                    break;
                case TYPE_NOTIFICATION:
                    setRingtone(track, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case TYPE_ALARM:
                    setRingtone(track, RINGTONE_TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrack = -1;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * OK opens the system screen for this package's write-settings access. The result comes back
     * in onActivityResult(), which checks canWriteSettings() again instead of the result code.
     */
    private void requestWriteSettings(int type, int track) {
        pendingRequestCode = type;
        pendingTrack = track;

        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent write_settings_intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        write_settings_intent.setData(Uri.parse("package:com.solretia.son"));
                        startActivityForResult(write_settings_intent, REQUEST_WRITE_SETTINGS_RESULT);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                onClick,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen, access is checked again; if it is still missing the pending
        // request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_RESULT) {
            if (canWriteSettings()) {
                // Set sound.
                if ((pendingRequestCode != -1) && (pendingTrack != -1)) {
                    setAsSound(pendingRequestCode, pendingTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrack = -1;
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * location is a row position and type a RINGTONE_TYPE_* value. It requires mounted external
     * storage and a valid, non-live item; a ringtone also needs a phone, while notification and
     * alarm sounds do not. The work runs in SetRingtoneService with the item, the folder and the
     * type.
     */
    private void setRingtone(int location, int type) {
        if (isStorageMounted()) {
            Playlist localList = playlist ;
            if (localList != null) {
                AudioItem item = null;
                if (localList.isValidIndex(location)) {
                    item = localList.getItem(location);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio629450.this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (isPhone() || (type != RINGTONE_TYPE_RINGTONE)) {
                            Intent bgRingtoneService =
                                    new Intent(Audio629450.this, SetRingtoneService.class);
                            bgRingtoneService.putExtra("com.solretia.son.SetRingtoneService.AUDIO_ITEM", item);
                            bgRingtoneService.putExtra("com.solretia.son.SetRingtoneService.AUDIO_FOLDER", localList.folder);
                            bgRingtoneService.putExtra("com.solretia.son.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(bgRingtoneService);
                        } else {
                            Toast.makeText(Audio629450.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Audio629450.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio629450.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio629450.this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * If the menu item doesn't exist yet, the request is remembered and onCreateOptionsMenu()
     * expands it once the menu is built.
     */
    private void showRefresh() {
        startProgressWhenReady = (refreshItem != null ? false : true);

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Also clears any request remembered while the menu didn't exist.
     */
    private void hideRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Share is either pinned as an always-visible action with its icon or removed. Refresh is kept
     * and captured only when needRefreshAction holds, and a progress request made earlier is
     * applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu,
                menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout used in onCreate().
        AdManager.loadContentAd(Audio629450.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint () {
    }

    /**
     * OFF shows the plain repeat icon in colorActive, ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the plain icon, both ending in colorNormal.
     */
    private void updateRepeatIcon(Playlist.RepeatMode rMode) {
        ImageView actionView =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (actionView != null) {
            switch (rMode) {
                default:
                case OFF:
                    actionView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    actionView.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    actionView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    actionView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    actionView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    actionView.setColorFilter(ThemeUtils.resolveColor(Audio629450.this, R.attr.colorPrimary));
                    actionView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE changes only the tint and keeps the drawable the button already shows; SEQUENTIAL
     * also sets the shuffle drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode sMode) {
        ImageButton actionView =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (actionView != null) {
            switch (sMode) {
                default:
                case SEQUENTIAL:
                    actionView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    actionView.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    actionView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
}
