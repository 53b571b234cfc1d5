/*
 * Shows one audio playlist as a list and controls its playback through a bound AudioService, while
 * a bound AudioCacheService tracks the download state of each track. onStart binds both services
 * and registers three local broadcast receivers. When the player connects, it is either handed
 * this screen's playlist or, if it already holds the same list, its copy replaces the screen's
 * own; a track requested by the launching intent may then start. The playlist is built straight
 * from resource arrays, or, when expandable, comes from the Audio629456_PlaylistManager service,
 * which loads, expands and saves it, reports back by broadcast and passes the result through its
 * static last-playlist slot. Player broadcasts drive the seek bar, time labels, title and
 * play/pause buttons, shuffle and repeat modes are kept in shared preferences, and a per-track
 * context menu offers ringtones, sharing, an info dialog fed by background metadata tasks, and
 * cache actions.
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

public class Audio629456
extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener {
    private static boolean loggingEnabled = true;
    /**
     * One checker shared by every instance of this screen; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
    /**
     * Last toolbar color other than -1 passed to onToolbarSwatchReady; it is painted behind the
     * music controls.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle, stored even when the label view is missing. It survives
     * recreation, and its comparison with the no_track string decides whether a stopped player may
     * blank the title or a connect may replace it.
     */
    private String statusText;
    /**
     * Player taken from the binder in onServiceConnected. It is null before the connection and
     * after onDestroy, which is why nearly every user checks it first.
     */
    private AudioService audioService;
    /**
     * The three receivers are non-null exactly while registered: onStart creates and registers
     * each only when null, and onStop unregisters and clears them.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Cache service from its binder. While it is null, the download and delete actions fall back
     * to starting AudioCacheService with an intent, and isCachedFileAvailable reports false.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background pass that reconciles cache entries with the playlist; a new one starts on each
     * cache connection and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated content of the track info dialog (id 2). onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog; saved with the instance state and applied after
     * the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Fields shown by the track info dialog, filled by fillTrackInfo or by the metadata listener
     * and saved across recreation. A null or empty field hides its heading, divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for the progress dialog (id 3). It is saved with the
     * instance state, so a recreated screen starts the lookup again when the dialog is prepared.
     */
    AudioItem pendingItem;
    /**
     * Fetch now running for pendingItem; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * URL of the last live stream whose info lookup failed with code -3 or -1. Opening info for
     * that same URL skips the fetch and shows the dialog with no stream info; volatile, so a write
     * from any thread is seen by the next read.
     */
    volatile String lastTrackHtml;
    /**
     * True when the resource tracks need expanding; such playlists are loaded, expanded and saved
     * through the playlist manager instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once a playlist and the player are both present; it is cleared
     * whenever that check runs.
     */
    private boolean startPlaybackPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu, or null when the menu has not been created or has no
     * refresh item; expanding its action view is the refresh animation.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be open; onPrepareDialog fills the dialog only
     * when this is set.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. When the player already holds the same list, this field is
     * replaced by the player's instance, so later changes to one are seen by the other.
     */
    private Playlist playlist;
    private ServiceHolder cacheRequest;
    /**
     * Views looked up lazily on first use and cached; onStop drops titleView and seekBar, and
     * playTrack drops titleView, so they are looked up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fills it from AppColors.getDefault; AppColors.getName turns it into the
     * name used in the fallback share text.
     */
    int defaultTitleId = -1;
    /**
     * Ringtone request in progress. pendingRequestCode is the menu group (1 ringtone, 2
     * notification, 3 alarm) and also the system permission request code; pendingRingtoneType,
     * despite its name, holds the track position. Both are -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast: it is created once and only its text changes.
     */
    private Toast toast = null;
    /**
     * Accent and icon tints; applyToolbarColors replaces them once a theme or swatch color is
     * known, and the shuffle and repeat icons pick between them by mode.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * playerBinding is set as soon as bindService is called and playerBound once the player
     * connects. onStart binds only when both are false, and onStop unbinds when either is set and
     * then clears both.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;
    /**
     * Each flag gates both adding a context menu entry and acting on it; shareActionEnabled
     * decides whether the share action stays in the options menu. All start true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the blinking current-time label: true means the next tick shows it.
     */
    private boolean progressVisible = false;
    /**
     * Created with the activity, so posted work runs on the thread that created the screen, the
     * main thread; used to switch dialogs from fetch callbacks.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 if none. Whichever runs
     * first with both a playlist and a player, the player connection or refreshPlaylistView,
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Player connection: it stores the service, refreshes the controls, reconciles the two
     * playlists and then starts any requested track.
     */
    private ServiceConnection playerConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is not the service itself; the service instance is read from its
            // serviceRef field.
            Audio629456.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio629456.this.playerBound = true;
            // The controls are refreshed before the playlist check, so the seek bar and buttons
            // show the player's state even if the player holds another list.
            Audio629456.this.updatePlaybackUi();
            // A player paused on this playlist makes the current time label blink, as a Paused
            // broadcast would.
            if (Audio629456.this.audioService != null && Audio629456.this.isPlayingThisPlaylist() && Audio629456.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio629456.this.blinkCurrentTime();
            }
            if (Audio629456.this.playlist != null && Audio629456.this.audioService != null) {
                Playlist servicePlaylist = Audio629456.this.audioService.getPlaylist();
                // A player without tracks takes this screen's playlist, starting at index 0 with
                // autoplay off, so nothing plays yet.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio629456.this.audioService.setPlaylist(Audio629456.this.playlist);
                    Audio629456.this.audioService.startIndex = 0;
                    Audio629456.this.audioService.setAutoPlay(false);
                } else if (Audio629456.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Audio629456.this.playlist = servicePlaylist;
                    Audio629456.this.audioService.startIndex = 0;
                    Audio629456.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio629456.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track from the launching intent wins over startPlaybackPending; both are
                // cleared, so each start happens at most once.
                if (Audio629456.this.autoPlayTrack >= 0) {
                    Audio629456.this.playTrack(Audio629456.this.autoPlayTrack);
                    Audio629456.this.autoPlayTrack = -1;
                    Audio629456.this.startPlaybackPending = false;
                } else if (Audio629456.this.startPlaybackPending) {
                    Audio629456.this.playTrack(0);
                    Audio629456.this.startPlaybackPending = false;
                }
            }
            // Icons are refreshed after the playlist swap because the mode fallbacks read
            // this.playlist.
            Audio629456.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            Audio629456.this.playerBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Cache connection: on connect it selects the cache file and starts a CacheSyncTask
            // over the playlist.
            Audio629456.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio629456.this.cacheBound = true;
            // The shared audio_cache.dat file is selected first, then this screen's own
            // Audio629456_cache.dat name goes to mergeAndDelete, all before the sync task reads
            // any entry.
            Audio629456.this.cacheService.selectFile("audio_cache.dat");
            Audio629456.this.cacheService.mergeAndDelete("Audio629456_cache.dat");
            // A new task is made for each connection; its activity field must be set before
            // execute because doInBackground reads everything through it.
            Audio629456.this.cacheTask = new CacheSyncTask();
            Audio629456.this.cacheTask.activity = Audio629456.this;
            Audio629456.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheService keeps its last value; only the bound flag and the cache request are
            // cleared.
            Audio629456.this.cacheBound = false;
            Audio629456.this.cacheRequest = null;
        }
    };
    // Toggles the current time label on each tick while playback is paused.
    private BlinkTimer progressTicker = new BlinkTimer(new Runnable(){

        @Override
        public final void run() {
            if (Audio629456.this.currentTimeView == null) {
                return;
            }
            // The label is hidden with INVISIBLE (4) rather than GONE, so the layout does not
            // shift; the phase flips after every tick.
            if (Audio629456.this.progressVisible) {
                Audio629456.this.currentTimeView.setVisibility(0);
            } else {
                Audio629456.this.currentTimeView.setVisibility(4);
            }
            Audio629456.this.progressVisible = !Audio629456.this.progressVisible;
        }
    });
    /**
     * Ticks the seek bar and current time once a second while playing. It re-posts itself only
     * while the player reports isPlaying, so a pause or stop ends the loop, and updatePlaybackUi
     * starts it again.
     */
    private Runnable seekProgressRunnable = new Runnable(){

        @Override
        public final void run() {
            if (Audio629456.this.audioService == null) {
                return;
            }
            if (Audio629456.this.seekBar == null) {
                return;
            }
            int seekPosition = Audio629456.this.audioService.getPosition();
            // A position of -1 means the player has none; the bar is given -1 as is and the label
            // shows 0:00.
            if (seekPosition != -1) {
                Audio629456.this.seekBar.setProgress(seekPosition);
                Audio629456.this.setCurrentTime(TimeFormat.format(seekPosition));
            } else {
                Audio629456.this.seekBar.setProgress(seekPosition);
                Audio629456.this.setCurrentTime("0:00");
            }
            if (Audio629456.this.audioService.isPlaying()) {
                Audio629456.this.seekBar.postDelayed(this, 1000);
            }
        }
    };
    
    /**
     * Builds the share text for one track, wrapped in the listening_to string. With a title,
     * artist, album and year that are present follow it in parentheses, separated by commas, and
     * the uri is appended after a space when hasUrl holds. Example: title Song, artist Ann, no
     * album, year 1999, no URL gives "Song (Ann, 1999)"; with no artist, album or year it is just
     * "Song". Without a title only the uri is used, if present.
     */
    private String getListeningToText(final AudioItem audioItem) {
        String audioText = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // The parenthesised part opens only when at least one of artist, album or year
                    // is present, and a comma comes before each part after the first.
                    audioText = String.valueOf(title) + " (";
                    if (hasArtist) {
                        audioText = String.valueOf(audioText) + artist;
                        if (hasAlbum) {
                            audioText = String.valueOf(audioText) + ", " + album;
                        }
                        if (hasYear) {
                            audioText = String.valueOf(audioText) + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        audioText = String.valueOf(audioText) + album;
                        if (hasYear) {
                            audioText = String.valueOf(audioText) + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        audioText = String.valueOf(audioText) + year;
                    }
                    audioText = String.valueOf(audioText) + ")";
                }
                else {
                    audioText = title;
                }
                // The uri is appended whenever the item has a URL, even when only the title
                // preceded it.
                if (audioItem.hasUrl()) {
                    if (audioText.length() > 0) {
                        audioText = String.valueOf(audioText) + " ";
                    }
                    audioText = String.valueOf(audioText) + audioItem.uri;
                }
            }
            else {
                final String url = audioItem.uri;
                if (url != null && url.length() > 0 ) {
                    audioText = audioItem.uri;
                }
            }
        }
        // The result is always wrapped by the listening_to format, even when the track text is
        // empty.
        return this.getString(R.string.listening_to, new Object[] { audioText });
    }
    
    /**
     * The storage step of setting a ringtone; pendingRingtoneType here is the track position. The
     * pair is stored first. If storage writing is already granted, the ringtone is set at once and
     * the pair cleared. If the system says a rationale is due, a confirm dialog asks before
     * requesting. Otherwise the system is asked directly, with the menu group as request code, and
     * onRequestPermissionsResult finishes the job.
     */
    private void requestRingtonePermission(final int pendingRequestCode, final int pendingRingtoneType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRingtoneType = pendingRingtoneType;
        // 0 is PackageManager.PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        // -1 is the positive button, which sends the permission request; -2
                        // (negative) and any other button drop the pending request.
                        switch (which) {
                            case -1: {
                                ActivityCompat.requestPermissions(Audio629456.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio629456.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Audio629456.this.pendingRequestCode = -1;
                                Audio629456.this.pendingRingtoneType = -1;
                                break;
                            }
                            case -2: {
                                Audio629456.this.pendingRequestCode = -1;
                                Audio629456.this.pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Audio629456.this.pendingRequestCode = -1;
                        Audio629456.this.pendingRingtoneType = -1;
                    }
                });
            }
            else {
                // The menu group doubles as the request code, so onRequestPermissionsResult can
                // map it back to a ringtone type.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            }
        }
        else {
            // The menu group maps to the ringtone type: 1 to 1, 2 to 2, 3 to 4. For example, group
            // 3 (alarm) for position 5 calls setRingtoneFromItem(5, 4). An unknown group does
            // nothing, but the pending pair is still cleared.
            switch (pendingRequestCode) {
                case 1: {
                    this.setRingtoneFromItem(pendingRingtoneType, 1);
                    break;
                }
                case 2: {
                    this.setRingtoneFromItem(pendingRingtoneType, 2);
                    break;
                }
                case 3: {
                    this.setRingtoneFromItem(pendingRingtoneType, 4);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingRingtoneType = -1;
        }
    }
    
    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the largest
     * accepted age. The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which starts an expansion. Callers pass one day (86400000 ms = 24 × 60
     * × 60 × 1000) or 0.
     */
    private void loadPlaylistIfStale(final long maxAgeMillis) {
        final Intent intent = new Intent("com.solretia.son.Audio629456.PlaylistManager.action.LOAD", null, this, Audio629456_PlaylistManager.class);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", "Audio629456_playlist.json");
        intent.putExtra("com.solretia.son.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    
    /**
     * Fills the info dialog fields for a live stream. Artist, album and year are always blanked,
     * so their rows hide, and the description comes from the item. Null, or the instance returned
     * by ShoutcastInfo.empty() (compared by reference), counts as no stream info: the title is the
     * item title and the stream section is empty.
     */
    private void fillTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        String shoutcastText;
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            final String newline = System.getProperty("line.separator");
            // With a current song title, the dialog title becomes the item title, a blank line,
            // then that song title.
            if (shoutcastInfo.getSongTitle().length() > 0) {
                this.trackInfoTitle = String.valueOf(audioItem.title) + newline + newline + shoutcastInfo.getSongTitle();
            }
            else {
                this.trackInfoTitle = audioItem.title;
            }
            // The stream section has one line each for status (online when status is nonzero),
            // current and unique listeners, peak listeners, max listeners and bitrate.
            shoutcastText = String.valueOf(this.getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + newline + this.getString(R.string.metadata_current_listeners, new Object[] { shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners }) + newline + this.getString(R.string.metadata_peak_listeners, new Object[] { shoutcastInfo.peakListeners }) + newline + this.getString(R.string.metadata_max_listeners, new Object[] { shoutcastInfo.maxListeners }) + newline + this.getString(R.string.metadata_bitrate, new Object[] { shoutcastInfo.bitrate });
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
     * Ends a track-info lookup: the task and pending item are cleared, so onSaveInstanceState stops
     * saving a fetch in progress.
     */
    void resetTrackInfo() {
        this.metadataTask = null;
        this.pendingItem = null;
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
     * Finishes a stream info lookup: the task and pending item are cleared at once, and the dialog
     * switch is posted to the handler, so the dialog calls run on the main thread whichever thread
     * delivers the result.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog (3) is removed rather than dismissed, so it is rebuilt
                    // by onCreateDialog next time; then the fields are filled and the info dialog
                    // (2) is shown, whose onPrepareDialog reads them.
                    Audio629456.this.removeDialog(3);
                    Audio629456.this.fillTrackInfo(audioItem, shoutcastInfo);
                    Audio629456.this.trackInfoScrollY = 0;
                    Audio629456.this.showingTrackInfo = true;
                    Audio629456.this.showDialog(2);
                    Audio629456.this.isNewTrackInfo(audioItem.uri);
                }
            });
        }
    }
    
    /**
     * SEQUENTIAL resets the drawable and tints it with iconColor; SHUFFLE keeps the current
     * drawable and tints it with the accent. Any other mode is handled like SEQUENTIAL but returns
     * early.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.iconColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.accentColor;
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            // Applied last, SRC_IN replaces the drawable's own color with the chosen tint.
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Applies a shuffle mode to both the screen's and the player's playlist, updates the icon,
     * saves the mode under PLAYLIST_MODE and shows the message if there is one. Choosing SHUFFLE
     * reshuffles the screen's list and the player's list.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The player's list is reshuffled only when its order differs from the screen's
            // freshly shuffled list, or when the screen has no playlist; a player copy already in
            // the same order is not shuffled again.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        // commit writes synchronously, so readSavedShuffleMode sees the new mode at once, for
        // example in onPrepareOptionsMenu.
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        // The options menu passes null, so its choices show no toast; the toolbar shuffle and
        // repeat buttons pass a message.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * OFF shows the plain repeat icon tinted with iconColor; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain one, both tinted with the accent. The tint applied after the switch
     * overrides any filter set inside it.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.iconColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * The player gets the mode first, then the screen's playlist; the icon is updated, the mode is
     * saved under REPEAT_MODE, and a non-empty message is shown.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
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
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * OK and Cancel share one listener, which tells them apart by the button value; back or an
     * outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button shows only when playing is true and the player holds this playlist;
     * otherwise play shows. The hidden button uses GONE (8), so the two swap places in the layout.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            }
            else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
            }
            else {
                this.pauseButton.setVisibility(8);
            }
        }
    }
    
    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the cache gives for that name.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getItemPath(fileName)).exists();
    }
    
    /**
     * True for a non-null URL other than the last failed stream. A null URL or the failed one
     * gives false, so the info dialog opens with empty stream info and no fetch.
     */
    private boolean isNewTrackInfo(final String url) {
        return url != null && !url.equals(this.lastTrackHtml);
    }
    
    /**
     * Settings step of setting a ringtone for API 23 and later: stores the pair, then asks for
     * confirmation. OK opens the system write-settings screen for this package with request code
     * 50; onActivityResult then resumes with requestRingtonePermission if the permission was
     * granted. Cancel or dismiss drops the pair.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingRingtoneType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRingtoneType = pendingRingtoneType;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    default: {
                        Audio629456.this.pendingRequestCode = -1;
                        Audio629456.this.pendingRingtoneType = -1;
                        break;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.solretia.son"));
                        Audio629456.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case -2: {
                        Audio629456.this.pendingRequestCode = -1;
                        Audio629456.this.pendingRingtoneType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                Audio629456.this.pendingRequestCode = -1;
                Audio629456.this.pendingRingtoneType = -1;
            }
        });
    }
    
    /**
     * Hands newPlaylist to the player while keeping the track the player is on. Callers have
     * already stored newPlaylist in this.playlist. With a player playlist that does not equal
     * this.playlist and is not the same list as newPlaylist, the method returns and nothing is
     * handed over. With no player playlist, newPlaylist is handed over as is.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo((Object)this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The player list's own index is used while it still points at the player's
                    // current item. Otherwise the item is looked up in newPlaylist by value, then
                    // by uri. Example: the player is on an item that is at position 5 of
                    // newPlaylist, so 5 becomes current; an invalid result leaves newPlaylist's
                    // index as it was.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the player has a playlist, so the list
                // rows show playing or paused.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }
    
    /**
     * A null or empty text is ignored. One Toast object is created lazily and reused, with only
     * its text changed for each message.
     */
    private void showToast(final String text) {
        if (text != null) {
            if (text.length() <= 0) {
                return;
            }
        }
        else {
            return;
        }
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(text);
            this.toast.show();
        }
    }
    
    /**
     * listAccentColor is an accent color, or -1 to derive one from the toolbar theme's primary text color. If
     * the theme attribute is missing, the previous accent is kept. The icon color is the theme's
     * secondary text color, or the accent when there is no theme.
     */
    private void applyToolbarColors(int listAccentColor) {
        if (listAccentColor == -1) {
            final int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                listAccentColor = ThemeUtils.getActiveColor(ThemeUtils.resolveStyle(this, toolbarThemeId));
                this.accentColor = listAccentColor;
            }
        }
        else {
            this.accentColor = listAccentColor;
        }
        // iconColor starts as the accent and is replaced by the inactive color derived from the
        // toolbar theme when that attribute resolves.
        this.iconColor = this.accentColor;
        final int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.iconColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveStyle(this, toolbarThemeId), this.accentColor);
        }
        // Play, pause, prev, next, the title and both time labels take the accent; shuffle and
        // repeat take iconColor until updateShuffleIcon and updateRepeatIcon tint them by mode.
        final ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleText = (TextView)this.findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(this.accentColor);
        }
        final TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.accentColor);
        }
        final ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.accentColor);
        }
    }
    
    /**
     * trackIndex is a playlist index and soundType a ringtone type (1, 2 or 4). Every failure, such as no storage,
     * no playlist, a bad index or a live stream, ends in a long toast instead of starting
     * SetRingtoneService.
     */
    private void setRingtoneFromItem(final int trackIndex, final int soundType) {
        // The checks run in order: storage, playlist, valid index, not a live stream, then
        // telephony for type 1.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getRingtoneTypeName(soundType) }), Toast.LENGTH_LONG).show();
        }
        else if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            AudioItem item = null;
            if (this.playlist.isValidIndex(trackIndex)) {
                item = this.playlist.getItem(trackIndex);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else if (item.type.isLiveStream()) {
                Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getRingtoneTypeName(soundType) }), Toast.LENGTH_LONG).show();
            }
            else if (this.hasTelephony() || soundType != 1) {
                // The service gets the item, the playlist's folder and the type; its result comes
                // back as RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.solretia.son.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.solretia.son.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.solretia.son.SetRingtoneService.RINGTONE_TYPE", soundType);
                this.startService(intent);
            }
            else {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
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
     * Starts the track at position. The playlist marks it current, the item is read from the
     * adapter, and the player receives the playlist, then a play action with TRACK_INDEX through
     * startService. If the player is not bound, it is bound, and the connection refreshes the
     * controls; otherwise they are refreshed now. Nothing starts when the adapter has no item
     * there or the player is not connected.
     */
    private void playTrack(final int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(position);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);

            // startService keeps the player running after this screen unbinds; binding alone would
            // end with the last unbind.
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.solretia.son.extra.TRACK_INDEX", position);
            this.startService(playIntent);

            // The title view is dropped so the next setTrackTitle looks it up again.
            this.titleView = null;
            if (!this.playerBound) {
                this.playerBinding = true;
                this.bindService(playIntent, this.playerConnection, BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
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
    
    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Label for a ringtone type: 1 ringtone, 2 notification sound, 4 alarm sound; any other value
     * throws IllegalArgumentException, so callers pass only these three.
     */
    private String getRingtoneTypeName(final int soundType) {
        switch (soundType) {
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
    }
    
    /**
     * statusText is recorded even when the label is missing, so later comparisons and instance
     * saving use it.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }
    
    /**
     * Builds a playlist with the fixed key, AUTOMATIC load mode, the current modes and this class
     * as owner, and stores it in the manager's static last-playlist slot. The manager is then
     * asked to expand it from the four track resource arrays and save it to the JSON file. The
     * refresh animation started here ends on PLAYLIST_EXPANDED or on an ERROR with status
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.solretia.son.Audio629456.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio629456_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio629456/playlist_1075169_794668_629456";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleModeOrDefault();
        expander.repeatMode = this.getRepeatModeOrDefault();
        expander.ownerClassName = this.getClass().getName();
        Audio629456_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.solretia.son.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629456_track_files);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629456_track_titles);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629456_track_descriptions);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629456_track_types);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", "Audio629456_playlist.json");
        intent.putExtra("com.solretia.son.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }
    
    /**
     * Binds this.playlist to the list: the first call creates the adapter with this screen as
     * click and context-menu listener, later calls swap the playlist in. The saved scroll position
     * is then restored, and a pending start may run.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio629456));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListScroll();
        if (this.playlist == null) {
            return;
        }
        if (this.audioService == null) {
            return;
        }
        // The requested track is started only when the service is stopped, or is paused on a
        // different playlist. autoPlayTrack is cleared even when it is not started, so it fires at
        // most once.
        if (this.autoPlayTrack >= 0) {
            final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        }
        else {
            // Without an intent track, track 0 starts only if startPlaybackPending is set, and
            // under the same condition on the player's state.
            if (!this.startPlaybackPending) {
                return;
            }
            final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                this.playTrack(0);
            }
        }
        this.startPlaybackPending = false;
    }
    
    /**
     * Private preferences file shared by every screen that uses this name; it holds the shuffle
     * and repeat modes. The list scroll position goes to the per-activity getPreferences file
     * instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.solretia.son.AudioActivity", 0);
    }

    /**
     * The saved mode wins. Since a missing key reads as OFF, the playlist, player and OFF
     * fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode rm = this.readSavedRepeatMode();
        if (rm == null) {
            if (this.playlist != null) {
                rm = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                rm = this.audioService.getRepeatMode();
            } else {
                rm = Playlist.RepeatMode.OFF;
            }
        }
        return rm;
    }
    
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode sm = this.readSavedShuffleMode();
        if (sm == null) {
            if (this.playlist != null) {
                sm = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                sm = this.audioService.getShuffleMode();
            } else {
                sm = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return sm;
    }
    
    /**
     * Enum valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode rm = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            rm = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return rm;
    }

    /**
     * Same as readSavedRepeatMode, with SEQUENTIAL as the default for a missing PLAYLIST_MODE key.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode sm = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            sm = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return sm;
    }
    
    /**
     * Scrolls to the listIndex saved by saveListState; 0 when none is saved.
     */
    private void restoreListScroll() {
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    
    /**
     * Saves the first fully visible row (-1, none, becomes 0) for restoreListScroll, plus the
     * playlist's playback state name and current index under playerState and currentTrack, which
     * this screen does not read back.
     */
    private void saveListState() {
        if (this.layoutManager == null) {
            return;
        }
        final int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        int listIndex;
        if (firstVisibleItem == -1) {
            listIndex = 0;
        }
        else {
            listIndex = firstVisibleItem;
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putInt("listIndex", listIndex);
                if (this.playlist != null) {
                    edit.putString("playerState", this.playlist.playbackState.name());
                    edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }
    
    /**
     * Zeroes the seek bar, looking it up if needed, and shows 0:00.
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
    
    /**
     * False when the player or the playlist is missing; otherwise true only if the player holds
     * the same list.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    /**
     * Below API 23 writing system settings needs no runtime grant, so true; from 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT < 23) {
            return canWriteSettings;
        }
        if (!Settings.System.canWrite(this)) {
            canWriteSettings = false;
        }
        return canWriteSettings;
    }
    
    /**
     * Only PHONE_TYPE_NONE (0) counts as no telephony; a missing TelephonyManager still counts as
     * having one.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        boolean hasTelephony = true;
        if (telephonyManager != null && telephonyManager.getPhoneType() == 0) {
            hasTelephony = false;
        }
        return hasTelephony;
    }
    
    private void blinkCurrentTime() {
        if (this.progressTicker != null) {
            this.progressTicker.start();
        }
    }
    
    /**
     * "mounted" is Environment.MEDIA_MOUNTED; a read-only mount gives a different state and counts
     * as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }
    
    /**
     * Without the menu item yet, the request is kept in startProgressWhenReady and
     * onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        boolean startProgressWhenReady = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            startProgressWhenReady = false;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }
    
    /**
     * Also clears the deferred request, so a later menu creation does not start it.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }
    
    /**
     * Syncs the control strip with the player; nothing happens when the layout has no seek bar. If
     * the player holds this playlist, the bar is enabled. With a track, max becomes the duration,
     * and progress, times and title are set, and the one-second ticker starts if playing. Without
     * a track, progress is zeroed. If the player holds another list or none, the controls reset to
     * a no_track state and the list is redrawn.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up on every call, since onStop drops the cached one.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the player only when there is none yet or it still
                    // shows no_track, so a message such as an error text is not overwritten.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int currentPosition = this.audioService.getPosition();
                    String currentTimeString;
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        currentTimeString = TimeFormat.format(currentPosition);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        currentTimeString = "0:00";
                    }
                    this.setCurrentTime(currentTimeString);
                    final int duration = this.audioService.getDuration();
                    String totalTimeString;
                    // -1 from getDuration means unknown, shown as 0:00.
                    if (duration != -1) {
                        totalTimeString = TimeFormat.format(duration);
                    }
                    else {
                        totalTimeString = "0:00";
                    }
                    this.setTotalTime(totalTimeString);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.seekProgressRunnable, 1000);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A fresh listener on each call. Only user drags act: the player seeks only when
                // it holds this playlist, while the label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio629456.this.audioService != null) {
                            if (Audio629456.this.isPlayingThisPlaylist()) {
                                Audio629456.this.audioService.seekTo(progress);
                            }
                            Audio629456.this.setCurrentTime(TimeFormat.format(progress));
                        }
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
                this.stopBlinking();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * The playlist goes into the manager's static slot before the SAVE request, since the service
     * saves whatever is stored there to the JSON file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.solretia.son.Audio629456.PlaylistManager.action.SAVE", null, this, Audio629456_PlaylistManager.class);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", "Audio629456_playlist.json");
        Audio629456_PlaylistManager.setLastPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * Both icons follow the saved modes, falling back to the playlist's or the player's.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleModeOrDefault());
        this.updateRepeatIcon(this.getRepeatModeOrDefault());
    }
    
    /**
     * The timer is stopped only when the label exists, and the label is left VISIBLE so a stop
     * between ticks never leaves it hidden.
     */
    private void stopBlinking() {
        if (this.progressTicker != null) {
            if (this.currentTimeView != null) {
                this.progressTicker.stop();
                this.currentTimeView.setVisibility(0);
            }
        }
    }
    
    /**
     * Background pass that brings each playlist item's cache entry in line with storage and the
     * player. doInBackground returns true when any entry changed, and onPostExecute then redraws
     * the list. All state is read through the activity field set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio629456 activity;
        
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                // isAvailable decides whether cached files count as present; isDownloadAllowed
                // decides whether queued items start downloading.
                final boolean storageReady = ConnectivityUtils.isAvailable();
                final boolean online = ConnectivityUtils.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem audioItem;
                    // When the player holds another list, AudioItem.empty() stands in, so no item
                    // matches the current track.
                    if (samePlaylist) {
                        audioItem = this.activity.audioService.getCurrentItem();
                    }
                    else {
                        audioItem = AudioItem.empty();
                    }
                    final int size = this.activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every item, so the cancel from onStop ends it
                    // between items.
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean matches = item.isSameTrack(audioItem);
                            if (this.activity.cacheService.containsItem(url)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                // A pinned entry is unpinned when storage is not available or its
                                // file is gone. An unpinned DOWNLOADED entry is pinned if its file
                                // is present and reset to NONE if not, and counts as a change
                                // either way.
                                if (cacheItem.pinned) {
                                    if (!(storageReady && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // State is read from the cacheItem fetched before the updates
                                // above. Queued cacheable non-live items download when allowed; a
                                // PLAYING or STREAMING entry that is not the player's current
                                // track becomes STOPPED.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !matches)) {
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current track is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused, whether or not it had a cache
                            // entry; a stopped player skips it without counting a change.
                            if (samePlaylist && matches) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player only the pin checks run; no download starts and no playing
                    // state is touched.
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int j = 0; j < size && !this.isCancelled(); ++j) {
                        final AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            final String url = item.uri;
                            if (this.activity.cacheService.containsItem(url)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (storageReady && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemFlag(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService cacheService = this.activity.cacheService;
            }
            return changed;
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Object result) {
            // The list is redrawn only when the task was not cancelled and the boolean result says
            // something changed.
            if (!this.isCancelled() && (boolean)result && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED take the manager's last
     * playlist, apply the saved modes, hand it to the player and redraw; NOT_LOADED starts an
     * expansion; ERROR with ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean syncService = true;
            if ("com.solretia.son.Audio629456.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The player is also handed the list directly only when it exists and holds no
                // list or the same one; syncServicePlaylist above has its own rules.
                if (Audio629456.this.audioService == null || Audio629456.this.audioService.getPlaylist() != null && !Audio629456.this.audioService.getPlaylist().isSamePlaylist(Audio629456.this.playlist)) {
                    syncService = false;
                }
                final Playlist.RepeatMode repeatModeOrDefault = Audio629456.this.getRepeatModeOrDefault();
                final Playlist.ShuffleMode shuffleModeOrDefault = Audio629456.this.getShuffleModeOrDefault();
                // The service returns its result through this static slot instead of the
                // broadcast, so a null slot leaves the screen unchanged.
                final Playlist lastPlaylist = Audio629456_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    Audio629456.this.playlist = lastPlaylist;
                    // The saved shuffle and repeat modes replace whatever modes the loaded file
                    // had.
                    Audio629456.this.playlist.repeatMode = repeatModeOrDefault;
                    Audio629456.this.playlist.shuffleMode = shuffleModeOrDefault;
                    Audio629456.this.syncServicePlaylist(Audio629456.this.playlist);
                    Audio629456.this.refreshPlaylistView();
                    Audio629456.this.updateModeIcons();
                    // The loaded list is saved again, which also stores it in the manager's slot.
                    Audio629456.this.savePlaylist();
                    if (syncService) {
                        Audio629456.this.audioService.setPlaylist(Audio629456.this.playlist);
                        Audio629456.this.audioService.startIndex = 0;
                    }
                    Audio629456.this.updatePlaybackUi();
                    // A player paused on this playlist makes the current time blink, matching the
                    // connect path.
                    if (Audio629456.this.audioService != null && Audio629456.this.isPlayingThisPlaylist() && Audio629456.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio629456.this.blinkCurrentTime();
                    }
                }
                return;
            }
            if ("com.solretia.son.Audio629456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: it is rebuilt from the resource arrays, and
                // PLAYLIST_EXPANDED follows.
                Audio629456.this.expandPlaylist();
                return;
            }
            if ("com.solretia.son.Audio629456.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio629456.this.audioService == null || Audio629456.this.audioService.getPlaylist() != null && !Audio629456.this.audioService.getPlaylist().isSamePlaylist(Audio629456.this.playlist)) {
                    syncService = false;
                }
                final Playlist.RepeatMode repeatModeOrDefault = Audio629456.this.getRepeatModeOrDefault();
                final Playlist.ShuffleMode shuffleModeOrDefault = Audio629456.this.getShuffleModeOrDefault();
                final Playlist lastPlaylist = Audio629456_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    Audio629456.this.playlist = lastPlaylist;
                    Audio629456.this.playlist.repeatMode = repeatModeOrDefault;
                    Audio629456.this.playlist.shuffleMode = shuffleModeOrDefault;
                    Audio629456.this.syncServicePlaylist(Audio629456.this.playlist);
                    Audio629456.this.refreshPlaylistView();
                    Audio629456.this.updateModeIcons();
                    if (syncService) {
                        Audio629456.this.audioService.setPlaylist(Audio629456.this.playlist);
                        Audio629456.this.audioService.startIndex = 0;
                    }
                }
                // The animation stops even when no playlist came back.
                Audio629456.this.stopRefreshAnimation();
                return;
            }
            // Only ERROR gets past this test, and PLAYLIST_SAVED is ignored. A missing status is
            // ignored, and an unknown status name makes valueOf throw.
            if (!"com.solretia.son.Audio629456.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.solretia.son.Audio629456.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.solretia.son.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Audio629456.this.stopRefreshAnimation();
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
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    /**
     * Applies the player's broadcasts to the controls; every broadcast is ignored unless the
     * player holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio629456.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.solretia.son.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.solretia.son.extra.STATE");
                intent.getIntExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws for an unknown state name, and for a missing one as well.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Playing: {
                        Audio629456.this.updatePlaybackUi();
                        Audio629456.this.updatePlayPauseButtons(true);
                        Audio629456.this.stopBlinking();
                        break;
                    }
                    // While preparing, the player's title is shown, the pause button appears, and
                    // the bar and label go to zero.
                    case Preparing: {
                        if (Audio629456.this.audioService != null) {
                            Audio629456.this.setTrackTitle(Audio629456.this.audioService.getNowPlayingText());
                        }
                        Audio629456.this.updatePlayPauseButtons(true);
                        Audio629456.this.stopBlinking();
                        if (Audio629456.this.seekBar != null) {
                            Audio629456.this.seekBar.setProgress(0);
                        }
                        Audio629456.this.setCurrentTime("0:00");
                        break;
                    }
                    case Paused: {
                        Audio629456.this.updatePlayPauseButtons(false);
                        Audio629456.this.blinkCurrentTime();
                        break;
                    }
                    // A stop resets progress and shows play; the title is blanked unless it
                    // already shows no_track.
                    case Stopped: {
                        Audio629456.this.resetProgress();
                        Audio629456.this.updatePlayPauseButtons(false);
                        Audio629456.this.stopBlinking();
                        if (Audio629456.this.statusText != null && !Audio629456.this.statusText.equals(Audio629456.this.getString(R.string.no_track))) {
                            Audio629456.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the list, since its rows show playback state.
                final RecyclerView.Adapter adapter = Audio629456.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.solretia.son.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio629456.this.seekBar != null) {
                    // The position extra defaults to 0 when missing.
                    final int seekPosition = intent.getIntExtra("com.solretia.son.extra.SEEK_POSITION", 0);
                    Audio629456.this.seekBar.setProgress(seekPosition);
                    Audio629456.this.setCurrentTime(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.solretia.son.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.solretia.son.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text is blanked when the player is
                // stopped and the title does not show no_track, so a stopped player clears the
                // title as a Stopped broadcast does.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Audio629456.this.getString(R.string.no_track);
                }
                else if (Audio629456.this.audioService != null && Audio629456.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio629456.this.statusText != null && !Audio629456.this.statusText.equals(Audio629456.this.getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                Audio629456.this.setTrackTitle(nowPlaying);
            }
            else {
                // TRACK_CHANGED is ignored here; the ERROR message, if any, replaces the title.
                if ("com.solretia.son.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                }
                if ("com.solretia.son.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.solretia.son.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio629456.this.setTrackTitle(errorMessage);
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
    
    /**
     * Negative positions, such as a row with no adapter position, are ignored; a tap plays that
     * row's track.
     */
    @Override
    public void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }
    
    /**
     * Each entry uses its group id for the action and the row position as item id, and
     * onContextItemSelected reads both back. The info entry is added only when the item exists,
     * and the ringtone entry only on devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist == null) {
            return;
        }
        if (!this.playlist.isValidIndex(position)) {
            return;
        }
        final AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.ringtoneMenuEnabled && this.hasTelephony()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationMenuEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmMenuEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareMenuEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio629456_activity_title);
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
    
    /**
     * Asks the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * settings can now be written and a request is pending, it continues with the storage step;
     * otherwise the pending pair is dropped. super always runs.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 50: {
                if (this.canWriteSettings()) {
                    if (this.pendingRequestCode != -1) {
                        if (this.pendingRingtoneType != -1) {
                            this.requestRingtonePermission(this.pendingRequestCode, this.pendingRingtoneType);
                        }
                    }
                    break;
                }
                this.pendingRequestCode = -1;
                this.pendingRingtoneType = -1;
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Handles the control strip. Play, pause and stop send actions to the player. Prev and next go
     * to the player when it holds this playlist, and otherwise only move the playlist's current
     * index and redraw. Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService == null) {
                return;
            }
            // The player gets this playlist first, so the index sent refers to it; the playlist's
            // current index is sent, or 0 when there is no playlist.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.solretia.son.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
            intent.putExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
            this.startService(intent);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
        else if (id == R.id.pause) {
            if (this.audioService == null) {
                return;
            }
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
        else if (id == R.id.stop) {
            if (this.audioService == null) {
                return;
            }
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        else if (id == R.id.prev) {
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
            if (this.getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            switch (this.getRepeatModeOrDefault()) {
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
    
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id is the row position set in onCreateItemContextMenu; -1 goes straight to
        // super.
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        Intent intent = null;
        switch (menuItem.getGroupId()) {
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        // Settings writing is checked first (API 23 and later), then storage; the
                        // position travels as pendingRingtoneType.
                        this.requestRingtonePermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                }
                break;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                }
                break;
            }
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                }
                break;
            }
            case 4: {
                if (this.shareMenuEnabled) {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String shareText;
                            // The share text falls back to the app name from AppColors when the
                            // built text is empty.
                            if ((shareText = this.getListeningToText(item)).length() == 0) {
                                shareText = this.getString(R.string.listening_to, new Object[] { AppColors.getName(this, this.defaultTitleId) });
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        break;
                    }
                    break;
                }
                break;
            }
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.pendingItem = item;
                        // The progress dialog's onPrepareDialog starts the fetch for pendingItem.
                        this.showDialog(3);
                        break;
                    }
                    break;
                }
                break;
            }
            // Download and play: only cacheable non-live items. A play PendingIntent, carrying the
            // track, playlist id, manager prefix, title and a PendingIntent to reload the playlist
            // file, is handed to the cache to fire after the download.
            case 11: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item == null) {
                    break;
                }
                if (item.isCacheable() && !item.type.isLiveStream()) {
                    // Each PendingIntent gets a fresh request code from IdGenerator, since
                    // PendingIntents that differ only in extras would otherwise be matched and
                    // reused with flags 0.
                    final int uniqueId = IdGenerator.next();
                    final Playlist playlist = this.playlist;
                    final String title = item.title;
                    final Intent playIntent = new Intent("com.solretia.son.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.solretia.son.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        playIntent.putExtra("com.solretia.son.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.solretia.son.extra.PLAYLIST_MANAGER_PREFIX", Audio629456_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.solretia.son.extra.TITLE", title);
                    }
                    final PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), Audio629456_PlaylistManager.createLoadIntent(this, "Audio629456_playlist.json"), 0);
                    playIntent.putExtra("com.solretia.son.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                    final PendingIntent playPendingIntent = PendingIntent.getService(this, uniqueId, playIntent, 0);
                    // No PendingIntent means playback cannot be scheduled, so the user is told and
                    // nothing downloads.
                    if (playPendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }
                    if (this.cacheService != null) {
                        this.cacheService.requestDownload(item.uri, false, true, playPendingIntent);
                    }
                    else {
                        // Without a bound cache the download goes through an intent with AUTOPLAY
                        // true and the same play PendingIntent.
                        final Intent downloadIntent = new Intent("com.solretia.son.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.solretia.son.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.solretia.son.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.solretia.son.extra.AUTOPLAY_INTENT", playPendingIntent);
                        this.startService(downloadIntent);
                    }
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                break;
            }
            // Download only: the same cacheable non-live check, with autoplay off in the intent
            // fallback.
            case 12: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item == null) {
                    break;
                }
                if (item.isCacheable() && !item.type.isLiveStream()) {
                    if (this.cacheService != null) {
                        this.cacheService.download(item.uri);
                        break;
                    }
                    final Intent downloadIntent = new Intent("com.solretia.son.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.solretia.son.extra.FROM_URI", item.uri);
                    downloadIntent.putExtra("com.solretia.son.extra.AUTOPLAY", false);
                    this.startService(downloadIntent);
                    break;
                }
                break;
            }
            // Cancelling needs the bound cache; without it nothing happens.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                        break;
                    }
                    break;
                }
                break;
            }
            case 14:
            case 15: {
                this.playTrack(itemId);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                if (this.audioService == null) {
                    break;
                }
                if (this.playlist == null) {
                    break;
                }
                // Pause and stop act only when the player holds this list and this row is its
                // current index; otherwise they are ignored.
                final boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                if (!isCurrentTrack) {
                    break;
                }
                this.audioService.startIndex = 0;
                this.audioService.setAutoPlay(false);
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                break;
            }
            case 17: {
                if (this.audioService == null) {
                    break;
                }
                if (this.playlist == null) {
                    break;
                }
                final boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                if (!isCurrentTrack) {
                    break;
                }
                this.audioService.startIndex = 0;
                this.audioService.setAutoPlay(false);
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                break;
            }
            // Rewind: the current track seeks to 0, and the stored value under the item's key in
            // the cache is set to 0; for other rows only that stored value is reset, and only with
            // a bound cache. The list is redrawn after any reset.
            case 18: {
                if (this.audioService == null) {
                    break;
                }
                if (this.playlist == null) {
                    break;
                }
                final boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                boolean positionReset = false;
                if (isCurrentTrack) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.audioService.seekTo(0);
                    if (this.cacheService != null) {
                        this.cacheService.setItemValue(this.playlist.getItemKey(itemId), 0);
                    }
                    positionReset = true;
                }
                else if (this.cacheService != null) {
                    this.cacheService.setItemValue(this.playlist.getItemKey(itemId), 0);
                    positionReset = true;
                }
                if (positionReset) {
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the cached copy, through the bound cache or else an intent to
            // AudioCacheService.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCached(item.uri);
                            break;
                        }
                        final Intent deleteIntent = new Intent("com.solretia.son.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.solretia.son.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                        break;
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Every listed group reports the selection as handled, even when a check made it do
        // nothing.
        return true;
    }
    
    /**
     * Inflates the control strip and hooks its buttons, sets up the list, restores saved fields,
     * reads AutoPlayTrack on a fresh start, and then starts getting a playlist: a load request for
     * expandable playlists, or a direct build from resources. It ends with music volume keys, the
     * ad, the display rotation and theme colors.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio629456_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id they have in their own
            // layout.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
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
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultTitleId == -1) {
            this.defaultTitleId = AppColors.getDefault(this);
        }
        boolean hasPendingItem = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restores what onSaveInstanceState wrote, key for key; a restored pendingItem marks a
            // lookup to resume.
            this.lastTrackHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            hasPendingItem = (this.pendingItem != null);
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null && savedInstanceState == null) {
            // Read only on a fresh start, so recreation does not start the track again.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared before a build from resources, so the refreshPlaylistView call below starts
        // nothing unless an intent track is set.
        this.startPlaybackPending = false;
        if (!Audio629456_PlaylistManager.isLoading(this)) {
            // isExpandable reports whether the resource tracks need expanding. Expandable
            // playlists are loaded from the saved JSON; others are built directly from the
            // resource arrays below.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio629456_track_types, R.array.Audio629456_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillis;
                // While the info dialog is open or a lookup is pending, 0 is passed as the largest
                // accepted age instead of one day.
                if (!this.showingTrackInfo && !hasPendingItem) {
                    maxAgeMillis = 86400000L;
                }
                else {
                    maxAgeMillis = 0L;
                }
                this.loadPlaylistIfStale(maxAgeMillis);
            }
            else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio629456/playlist_1075169_794668_629456";
                final Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio629456_track_files, R.array.Audio629456_track_titles, R.array.Audio629456_track_descriptions, R.array.Audio629456_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleModeOrDefault();
                resourceExpander.repeatMode = this.getRepeatModeOrDefault();
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // The manager is already working: no new request is made. The flags are worked out
            // only on a fresh start, since saved state supplies them otherwise, and the refresh
            // animation shows if an expansion is running.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio629456_track_types, R.array.Audio629456_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio629456_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music while this screen is in
        // front.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 makes the accent come from the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        this.applyToolbarColors(-1);
    }
    
    /**
     * Dialog 2 is the track info dialog built around trackInfoView; OK and cancel both clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the
     * running fetch.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        Audio629456.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Audio629456.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cancel acts only while a fetch runs: the task is cancelled, the pending
                        // item dropped and the dialog removed so it is rebuilt next time.
                        if (Audio629456.this.metadataTask != null) {
                            Audio629456.this.metadataTask.cancel(true);
                            Audio629456.this.metadataTask = null;
                            Audio629456.this.pendingItem = null;
                            Audio629456.this.removeDialog(3);
                        }
                    }
                });
                return (Dialog)progressDialog;
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, keeping share in the toolbar with its icon.
        if (this.shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists, and a deferred animation starts
        // now that the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    
    @Override
    public void onDestroy() {
        // The fetch is cancelled, the player reference dropped and the blink timer stopped before
        // super.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        if (this.progressTicker != null) {
            this.progressTicker.stop();
        }
        super.onDestroy();
    }
    
    /**
     * Shuffle items apply the mode but keep handled false, so they also reach super. Repeat items
     * are handled only with a playlist. Refresh saves the list position, then re-expands the
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            default: {
                handled = false;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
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
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            }
            case R.id.refresh: {
                this.saveListState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.share: {
                String nowPlaying = "";
                // With a track in the player, the text is its now-playing text, if not no_track,
                // wrapped by listening_to, plus the current item's uri. Otherwise the playlist's
                // current track is used. The app name is the last fallback.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackName = this.audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(this.getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to, new Object[] { trackName });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = String.valueOf(nowPlaying) + " ";
                        }
                        nowPlaying = String.valueOf(nowPlaying) + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlaying = this.getListeningToText(this.playlist.getCurrentItem());
                }
                String listeningToText;
                if ((listeningToText=nowPlaying).length() == 0) {
                    listeningToText = this.getString(R.string.listening_to, new Object[] { AppColors.getName(this, this.defaultTitleId) });
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", listeningToText);
                this.startActivity(intent);
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so restoreListScroll has it after any return.
        this.saveListState();
        this.configChanging = false;
    }
    
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 3 starts a fetch chosen by the item type; dialog 2 fills its views from the track
        // info fields, and only while showingTrackInfo is set.
        if (id != 2) {
            if (id == 3) {
                final AudioItem pendingItem = this.pendingItem;
                // With nothing to fetch, for example after recreation without a pending item, the
                // progress dialog removes itself on the next main-thread pass.
                if (pendingItem == null) {
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Audio629456.this.removeDialog(3);
                            }
                        });
                    }
                }
                else if (pendingItem.type.isLiveStream()) {
                    // Live streams fetch stream info unless this URL is the last one that failed,
                    // which shows the dialog with empty info at once.
                    if (this.isNewTrackInfo(pendingItem.uri)) {
                        this.pendingItem = pendingItem;
                        final StreamInfoLoader shoutcastTask = new StreamInfoLoader(new StreamInfoLoader.FetchListener() {
                            @Override
                            public final void onInfoLoaded(final ShoutcastInfo shoutcastInfo) {
                                Audio629456.this.showTrackInfo(pendingItem, shoutcastInfo);
                            }

                            @Override
                            public final void onError(final String url, final int code) {
                                // Only codes -3 and -1 mark the URL as bad; after other errors it
                                // is asked again.
                                if (code == -3 || code == -1) {
                                    Audio629456.this.lastTrackHtml = url;
                                }
                            }
                        });
                        this.metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { pendingItem.uri });
                    }
                    else {
                        this.showTrackInfo(pendingItem, ShoutcastInfo.empty());
                    }
                }
                else {
                    // Files and assets read the track's tags. The listener clears the lookup
                    // state, then on the main thread swaps the progress dialog for the info
                    // dialog.
                    this.pendingItem = pendingItem;
                    final TrackInfoListener metadataLoadListener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(final TrackInfo info) {
                            // A null info (tags that could not be read) leaves all four empty.
                            final String title = info != null ? info.title : null;
                            final String artist = info != null ? info.artist : null;
                            final String album = info != null ? info.album : null;
                            final String year = info != null ? info.year : null;
                            Audio629456.this.metadataTask = null;
                            Audio629456.this.pendingItem = null;
                            if (Audio629456.this.handler != null) {
                                Audio629456.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio629456.this.removeDialog(3);
                                        // An empty tag title falls back to the playlist title;
                                        // artist, album and year go in as read, possibly null,
                                        // which hides their rows.
                                        Audio629456.this.trackInfoTitle = title != null && title.length() > 0 ? title : pendingItem.title;
                                        Audio629456.this.trackInfoArtist = artist;
                                        Audio629456.this.trackInfoAlbum = album;
                                        Audio629456.this.trackInfoYear = year;
                                        Audio629456.this.trackInfoShoutcast = "";
                                        Audio629456.this.trackInfoDescription = pendingItem.description;
                                        Audio629456.this.trackInfoScrollY = 0;
                                        Audio629456.this.showingTrackInfo = true;
                                        Audio629456.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Asset paths are the playlist folder joined to the uri with a slash; for
                    // example folder music and uri a.mp3 give music/a.mp3. A null or empty folder
                    // uses the uri alone.
                    if (pendingItem.isAsset()) {
                        final AssetMetadataTask assetTask = new AssetMetadataTask(metadataLoadListener);
                        this.metadataTask = assetTask;
                        try {
                            final String url = pendingItem.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            String assetPath;
                            if (folder == null || "".equals(folder)) {
                                assetPath = url;
                            }
                            else {
                                assetPath = String.valueOf(folder) + "/" + url;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            this.metadataTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio629456.this.removeDialog(3);
                                        Audio629456.this.showingTrackInfo = false;
                                    }
                                });
                            }
                        }
                    }
                    else {
                        final UrlMetadataTask urlTask = new UrlMetadataTask(metadataLoadListener);
                        this.metadataTask = urlTask;
                        urlTask.execute(new String[] { pendingItem.uri });
                    }
                }
            }
        }
        else if (this.showingTrackInfo && this.trackInfoView != null) {
            // The title falls back to track_has_no_title. Each later section shows its heading,
            // line and text only when its field is non-empty; otherwise all three are GONE.
            final TextView trackTitleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (trackTitleView != null) {
                String text;
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    text = this.trackInfoTitle;
                }
                else {
                    text = this.getString(R.string.track_has_no_title);
                }
                trackTitleView.setText(text);
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(0);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(0);
                }
                if (artistView != null) {
                    artistView.setText(this.trackInfoArtist);
                    artistView.setVisibility(0);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(8);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(8);
                }
                if (artistView != null) {
                    artistView.setVisibility(8);
                }
            }
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(0);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(0);
                }
                if (albumView != null) {
                    albumView.setText(this.trackInfoAlbum);
                    albumView.setVisibility(0);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(8);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(8);
                }
                if (albumView != null) {
                    albumView.setVisibility(8);
                }
            }
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(0);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(0);
                }
                if (yearView != null) {
                    yearView.setText(this.trackInfoYear);
                    yearView.setVisibility(0);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(8);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(8);
                }
                if (yearView != null) {
                    yearView.setVisibility(8);
                }
            }
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(0);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(0);
                }
                if (shoutcastView != null) {
                    shoutcastView.setText(this.trackInfoShoutcast);
                    shoutcastView.setVisibility(0);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(8);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(8);
                }
                if (shoutcastView != null) {
                    shoutcastView.setVisibility(8);
                }
            }
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(0);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(0);
                }
                if (descriptionView != null) {
                    descriptionView.setText(this.trackInfoDescription);
                    descriptionView.setVisibility(0);
                    // The saved scroll offset is applied after layout, via post, and only when the
                    // description is shown.
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio629456.this.trackInfoScrollY);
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
                if (descriptionView != null) {
                    descriptionView.setVisibility(8);
                }
            }
        }
    }
    
    /**
     * Checks the submenu items that match the saved shuffle and repeat modes each time the menu
     * opens; an unknown repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            final SubMenu shuffleModeSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                final MenuItem item = shuffleModeSubMenu.findItem((this.getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu repeatModeSubMenu = repeatMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                int checkedItemId = 0;
                switch (this.getRepeatModeOrDefault()) {
                    case OFF: {
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem item = repeatModeSubMenu.findItem(checkedItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * The request code is the menu group set in requestRingtonePermission. A granted first result
     * sets the ringtone for the stored position, with groups 1, 2 and 3 mapping to types 1, 2 and
     * 4. The pending pair is cleared afterwards for every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromItem(this.pendingRingtoneType, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromItem(this.pendingRingtoneType, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromItem(this.pendingRingtoneType, 4);
                    break;
                }
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }
    
    /**
     * Only expandable playlists act here: an EXPANDED status expands again, and a SAVED status
     * loads the file if it is older than one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!this.playlistExpandable) {
            return;
        }
        AdManager.refresh();
        final PlaylistStatus status = Audio629456_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
        }
        else if (status == PlaylistStatus.SAVED) {
            this.loadPlaylistIfStale(86400000L);
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set on a configuration change and cleared in onPause.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Keys match those read in onCreate. The scroll offset is taken from the live dialog view only
     * while it is shown; otherwise the last value stays unsaved.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastTrackHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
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
    
    /**
     * Binds the player and the cache together, only when the player is neither bound nor binding,
     * then registers the three local receivers if they are not registered yet. The final
     * updatePlaybackUi shows the no_track state until the player connects.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.playerBound && !this.playerBinding) {
            this.playerBinding = true;
            // The START action is the player's binding intent; the cache is bound in the same
            // step, and onStop unbinds both together.
            final Intent intent = new Intent("com.solretia.son.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.solretia.son.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.solretia.son.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.solretia.son.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.solretia.son.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.solretia.son.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.solretia.son.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.solretia.son.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.solretia.son.Audio629456.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.solretia.son.Audio629456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.solretia.son.Audio629456.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.solretia.son.Audio629456.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.solretia.son.Audio629456.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        this.updatePlaybackUi();
    }
    
    /**
     * Expandable playlists are saved unless the manager is already saving or expanding. Then the
     * sync task is cancelled, both services unbound, the receivers removed, the cached views
     * dropped and the refresh animation stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio629456_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Both connections are unbound whenever the player was bound or binding, matching how
        // onStart binds them together.
        if (this.playerBound || this.playerBinding) {
            this.unbindService(this.playerConnection);
            this.unbindService(this.cacheConnection);
            this.playerBound = false;
            this.playerBinding = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }
    
    /**
     * A toolbar color of -1 leaves the controls' background as it is; a textColor of -1 makes
     * applyToolbarColors derive the accent from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(textColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
}
