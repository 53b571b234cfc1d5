/*
 * Shows one fixed playlist of audio tracks and controls its playback through a bound AudioService,
 * keeping a seek bar, time labels, a title line and play, pause, skip, shuffle and repeat controls
 * in step with the service. The playlist is built straight from resource arrays or, when
 * expandable, obtained from a playlist manager service that loads, expands and saves a JSON file
 * and answers with local broadcasts handled by PlaylistManagerReceiver. onStart binds the audio
 * and cache services and registers three receivers, and onStop undoes this, so the two must stay
 * paired. Shuffle and repeat choices live in shared preferences and are copied to both the
 * activity's playlist and the service's. Row long-presses set a track as a system sound after
 * permission steps, share it, or fetch its metadata for an info dialog.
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
 * Implements its own click, row-click and row-context-menu listeners, so the controls, the list
 * rows and their context menus all report back to methods of this activity.
 */
public class Audio629449 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialFlag = true;
    /**
     * Static, so a single reachability helper is shared by all instances; isParentReachable
     * queries it with the key "material".
     */
    private static AndromoActivity.ParentReachability materialHelper = new AndromoActivity.ParentReachability();
    /**
     * Color taken from the toolbar swatch; onToolbarSwatchReady paints the music-controls bar with
     * it.
     */
    private int swatchColor;
    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether the title may be replaced or cleared.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart creates and registers it when null, and onStop
     * unregisters it and sets it back to null. The ringtone and playlist receivers follow the same
     * pattern.
     */
    private Audio629449.AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache service's connect and disconnect callbacks.
     */
    private boolean cacheBound;
    /**
     * Set when the cache service connects; until then the context-menu cache actions fall back to
     * sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private Audio629449.SetRingtoneReceiver ringtoneReceiver;
    private Audio629449.PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started anew on each cache-service connection and cancelled in onStop.
     */
    private Audio629449.CacheSyncTask cacheSyncTask;
    /**
     * Root of the inflated track-info layout; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text, saved and restored so a recreated dialog reopens at
     * the same place; reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the info dialog's contents; they are kept in fields so
     * onSaveInstanceState can carry them across recreation and onPrepareDialog can rebuild the
     * view from them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: set when the track-info entry is picked, cleared when the
     * fetch ends or is cancelled. It is saved in the bundle so a recreated activity knows a fetch
     * was running.
     */
    AudioItem pendingItem;
    /**
     * Running metadata or stream-info task; cancelled by the loading dialog's cancel and by
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose info request failed with code -3 or -1; differsFromLastHtml
     * compares against it so that uri is not requested again.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need expansion by the playlist manager; decides between file
     * loading and building the playlist directly, and whether onStop and onRestart involve the
     * manager.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the playlist and the service are ready; cleared after
     * its first use.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu entry whose action view is expanded while the manager works; null before the
     * menu exists or when the entry was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a progress request made before the menu existed, so onCreateOptionsMenu can replay
     * it; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh entry stays in the options menu; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open; saved so a recreated activity reopens it and asks
     * for a playlist load with maximum age 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private ServiceHolder cacheStateListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fills it from AppColors.getDefault; later passed to AppColors.getName for
     * the fallback share text.
     */
    int defaultIconRes;
    /**
     * With pendingItemIndex, holds a tone request across permission dialogs, the settings screen
     * and permission results; -1 in both means nothing is pending. The type stored here is the
     * menu group number 1, 2 or 3.
     */
    private int pendingRingtoneType;
    private int pendingItemIndex;
    private PlayerType playerType;
    /**
     * Single toast reused by showToast.
     */
    private Toast toast;
    /**
     * Both colors start at the same constant until applyThemeColors replaces them with theme or
     * toolbar colors; activeColor tints enabled controls, inactiveColor the off state of shuffle
     * and repeat.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop;
     * serviceBindRequested marks a bind already issued, so onStart does not bind twice and onStop
     * unbinds even before a connection arrives.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * The four menu flags decide which context-menu entries are offered and whether selecting them
     * does anything.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionVisible;
    /**
     * Next visibility the blink runnable applies to the current-time label; flips each tick.
     */
    private boolean titleBlinkVisible;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread
     * constructing the activity, the main thread, and runnables posted to it may touch views.
     */
    private final Handler handler;
    /**
     * Display rotation read at creation.
     */
    private int rotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when none; played once the
     * service and playlist are both ready, then reset to -1.
     */
    private int autoPlayTrack;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheConnection;
    /**
     * Drives the blinking of the current-time label while playback is paused.
     */
    private BlinkTimer blinker;
    /**
     * Polls the service position once a second while it plays.
     */
    private Runnable progressRunnable;

    /**
     * Sets the -1 sentinels, the defaults and the callbacks that tie the activity to its services;
     * nothing here touches views or services, which do not exist yet.
     */
    public Audio629449() {
        this.defaultIconRes = -1;
        this.pendingRingtoneType = -1;
        this.pendingItemIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionVisible = true;
        this.titleBlinkVisible = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        this.serviceConnection = new ServiceConnection() {
            // On connect the activity takes the service reference, refreshes the controls,
            // reconciles playlists and then runs any pending autoplay. The later null checks on
            // audioService cover a reference that yields null.
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                ServiceBinder typedBinder = (ServiceBinder) binder;
                audioService = (AudioService) typedBinder.serviceRef.get();
                serviceBound = true;
                // Refreshing before reconciling makes the seek bar, times and buttons reflect what
                // the service is already doing.
                updateSeekBar();
                // A service already paused on this playlist makes the time label blink right away.
                if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startTitleBlink();
                }

                if (playlist != null && audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    // Three cases: the service holds this same playlist, so its instance, with its
                    // current index and order, replaces the activity's; the service holds nothing,
                    // so the activity's playlist is handed over; or it holds a different playlist,
                    // which is left in place.
                    if (serviceList != null && serviceList.size() != 0) {
                        if (playlist.isSamePlaylist(serviceList)) {
                            playlist = serviceList;
                            // Every handover in this class sets startIndex to 0 and turns service
                            // autoplay off; playback then starts only through an explicit play
                            // intent.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }

                    // An explicit track from the launching intent wins over autoPlayFirst, and
                    // both flags are cleared so autoplay runs once even if the service reconnects.
                    // Example: AutoPlayTrack 3 plays index 3 and ignores autoPlayFirst.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        playTrackAt(0);
                        autoPlayFirst = false;
                    }
                }

                // Icons come from the persisted modes, matching what the options menu checks.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // Only the flag is cleared; audioService keeps its last value until onDestroy.
                serviceBound = false;
            }
        };

        // On connect the cache service is pointed at the shared cache file, the per-activity cache
        // file is merged into it, and a sync task reconciles cache records with the playlist.
        // These steps run on every connection.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                ServiceBinder sbinder = (ServiceBinder) binder;
                cacheService = (AudioCacheService) sbinder.serviceRef.get();
                cacheBound = true;
                cacheService.selectFile("audio_cache.dat");
                cacheService.mergeAndDelete("Audio629449_cache.dat");
                // The task reads the activity through its activity field, so that field is set
                // before execute.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio629449.this;
                cacheSyncTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                cacheBound = false;
                cacheStateListener = null;
            }
        };
        // Each tick applies titleBlinkVisible to the current-time label and then flips it, giving
        // visible, hidden, visible and so on while paused.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                    titleBlinkVisible = !titleBlinkVisible;
                }
            }
        });
        // Re-posts itself on the seek bar every 1000 ms while the service reports playing; once
        // playback stops, the chain ends until updateSeekBar or a Playing broadcast starts it
        // again.
        this.progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (audioService != null && seekBar != null) {
                    int progress = audioService.getPosition();
                    // -1 means the service has no position yet; the label then shows 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Mode 0 is MODE_PRIVATE. This named file holds the shuffle and repeat choices under the
     * PLAYLIST_MODE and REPEAT_MODE keys.
     */
    private SharedPreferences getAppPrefs() {
        return this.getSharedPreferences("com.solretia.son.AudioActivity", 0);
    }

    /**
     * Tries, in order, the saved preference, the activity's playlist, the service, then OFF.
     * Because loadSavedRepeatMode returns null only without preferences, the stored value, or OFF
     * by default, decides whenever preferences exist.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadSavedRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode: saved preference, playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.loadSavedShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * The default is OFF's name, so this returns null only when prefs is null. A stored string
     * that is not a RepeatMode constant name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getAppPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * The default is SEQUENTIAL's name, so null comes back only when prefs is null; an unknown
     * stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getAppPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * Reads the activity's own preferences from getPreferences, not the shared file, so the list
     * position belongs to this activity; 0 when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(savedIndex);
            }
        }

    }

    /**
     * Stores the first fully visible row so restoreListPosition can scroll back to it, together
     * with the playlist's playback state and current index. commit writes synchronously.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstCompleteIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is fully visible, for instance with an empty list; 0 is
            // stored instead so scrollToPosition later gets a valid index.
            if (firstCompleteIndex == -1) {
                firstCompleteIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstCompleteIndex);
                    if (this.playlist != null) {
                        prefsEditor.putString("playerState", this.playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }

    }

    /**
     * True only when the service exists, the activity has a playlist, and both name the same
     * playlist; most controls and the service receiver act only in that case.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings permission is granted at install; from 23 on the user must
     * allow it in system settings.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Remembers the request, then asks the user to open the system screen that grants
     * write-settings for this package. Returning from that screen with request code 50 lands in
     * onActivityResult, which re-checks and continues the flow.
     */
    private void requestSettingsPermission(int toneType, int itemIndex) {
        this.pendingRingtoneType = toneType;
        this.pendingItemIndex = itemIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // -1 is BUTTON_POSITIVE and -2 BUTTON_NEGATIVE; only the positive button keeps the
                // pending request alive.
                switch (which) {
                    case -2:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.solretia.son"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        };
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Compares with Environment.MEDIA_MOUNTED, whose value is "mounted".
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Returns true when no TelephonyManager exists or its phone type is anything but 0
     * (PHONE_TYPE_NONE); only then is a ringtone offered in the menu or set.
     */
    private boolean isNotGsmPhone() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != 0;
    }

    /**
     * Second step of the tone flow: stores the request, then sets the tone at once when storage
     * permission is held, or asks for it. The permission request code is the tone type 1, 2 or 3,
     * which onRequestPermissionsResult maps back to a RingtoneManager type.
     */
    private void requestToneWithPermission(int toneType, int itemIndex) {
        this.pendingRingtoneType = toneType;
        this.pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When Android says a rationale should be shown, an explanation dialog comes first and
            // its OK button makes the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                            case -1:
                                // pendingRingtoneType still equals toneType here, since only the
                                // cancel paths reset it.
                                ActivityCompat.requestPermissions(Audio629449.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                };
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, toneType);
            }
        } else {
            // Maps the menu group numbers to RingtoneManager types: 1 to ringtone, 2 to
            // notification, 3 to alarm. Any other number sets nothing but still clears the pending
            // request.
            switch (toneType) {
                case 1:
                    this.setAsTone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsTone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsTone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.pendingRingtoneType = -1;
            this.pendingItemIndex = -1;
        }

    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the which value; a back-press
     * or outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener allowListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, allowListener).setNegativeButton(android.R.string.cancel, allowListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks in order: storage mounted, playlist present, index valid, not a live stream, and for
     * ringtones a phone type other than 0. Passing all, it hands item, asset folder and type to
     * SetRingtoneService; each failed check shows its own toast.
     */
    private void setAsTone(int itemIndex, int toneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // toneType is a RingtoneManager type here, which getToneName turns into
                        // the word used in the message.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getToneName(toneType)}), Toast.LENGTH_LONG).show();
                    } else if (this.isNotGsmPhone() || toneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.solretia.son.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.solretia.son.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.solretia.son.SetRingtoneService.RINGTONE_TYPE", toneType);
                        this.startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getToneName(toneType)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Keys are RingtoneManager values: 1 ringtone, 2 notification, 4 alarm. 3 and any other value
     * throw IllegalArgumentException.
     */
    private String getToneName(int toneType) {
        int nameId;
        switch (toneType) {
            case 1:
                nameId = R.string.ringtone;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + toneType);
            case 4:
                nameId = R.string.alarm_sound;
        }

        return this.getString(nameId);
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAgeMilliseconds as an
     * extra. The outcome returns as PLAYLIST_LOADED, which makes the activity adopt the playlist,
     * or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylistFile(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.solretia.son.Audio629449.PlaylistManager.action.LOAD", null, this, Audio629449_PlaylistManager.class);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", "Audio629449_playlist.json");
        intent.putExtra("com.solretia.son.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        this.startService(intent);
    }

    /**
     * Called by the stream-info listener and by the asset-open failure path; the work is posted to
     * the handler so the dialogs are changed on the UI thread. It drops the loading dialog (3) and
     * shows the info dialog (2).
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clearing these first marks the fetch as over, so onSaveInstanceState no longer stores
        // it.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastText = "";
                    // Info that is null or the very ShoutcastInfo.empty() object counts as no
                    // stream data, leaving only the item title.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String eol = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // Example: item title "Morning Mix" and song title "Track A" give
                            // "Morning Mix", two line separators, then "Track A".
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // status 0 reads as offline, any other value as online.
                        String status = info.status != 0 ? Audio629449.this.getString(R.string.metadata_status_online) : Audio629449.this.getString(R.string.metadata_status_offline);
                        // One line each for status, current and unique listeners, peak, maximum
                        // and bitrate, joined with the platform line separator.
                        shoutcastText = status
                                + eol
                                + Audio629449.this.getString(R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners})
                                + eol
                                + Audio629449.this.getString(R.string.metadata_peak_listeners, new Object[]{info.peakListeners}) + eol
                                + Audio629449.this.getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners})
                                + eol
                                + Audio629449.this.getString(R.string.metadata_bitrate, new Object[]{info.bitrate});
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Streams carry no tag data here, so artist, album and year are emptied and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends a track-info lookup: the task and item are cleared, so onSaveInstanceState stops saving
     * a fetch in progress.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * Runs after the track fields are set: a newly shown info dialog starts at the top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * False for null or for the uri whose info failed last. Example: after a failure on uri U, a
     * second request for U returns false and the dialog opens with empty info without asking the
     * network.
     */
    private boolean differsFromLastHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Updates the activity's playlist, the service's playlist, the icon, the saved preference and
     * the toast, in that order. Switching to SEQUENTIAL only sets the mode; no reordering is done
     * here.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service copy is shuffled only when there is no local playlist or its order
            // differs from the local one, so an order that already matches is not shuffled a
            // second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(mode);
        SharedPreferences prefs = this.getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        // Menu picks pass null and get no toast; the indicator button passes a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * Pushes the mode to the service, then the activity's playlist, the icon and the saved
     * preference. Example: tapping repeat while OFF stores "ONE_TRACK" under REPEAT_MODE.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences prefs = this.getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * One Toast is reused and its text replaced, so fast toggling updates the message already on
     * screen instead of queueing one toast per tap.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Builds the share text. With a title, the tags present are appended in parentheses, then the
     * URL if the item has one; without a title only the uri is used. Example: title "Song", artist
     * "Ann", year "1999", no album and no URL give "Song (Ann, 1999)". The result is always
     * wrapped in the listening_to string, even when empty.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    description = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Each tag after the first one present is joined with ", ", so missing tags leave
                // no stray commas.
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
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }

                    title = details + ")";
                }

                description = title;
                if (item.hasUrl()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }

                    description = description + item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, new Object[]{description});
    }

    /**
     * SEQUENTIAL resets the drawable and tints it inactive; SHUFFLE keeps the current drawable and
     * tints it active. Any other value gets the inactive look and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int tintColor;
            switch (mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = this.inactiveColor;
                    break;
                case SHUFFLE:
                    tintColor = this.activeColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
     * drawable. The tint applied last is inactiveColor for OFF and activeColor for the other two.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int tintColor;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = this.activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tintColor = this.activeColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * When both views exist, exactly one is visible: pause only when the service is playing and it
     * is this playlist, play otherwise. Visibility 8 is GONE and 0 VISIBLE; the views are looked
     * up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show = isPlaying && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (show) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (show) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }

    }

    /**
     * Expanding the refresh item's action view shows progress. Before the menu exists the request
     * is stored in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Also clears the stored request, so a later menu creation does not show stale progress.
     */
    private void hideRefreshItem() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager to expand the resource arrays into a full playlist and save it to
     * the JSON file. The descriptor with key, load mode, current modes and owner class goes
     * through setLastPlaylist, while the array ids travel as extras. The answer comes back as
     * PLAYLIST_EXPANDED or ERROR, and progress is shown until then.
     */
    private void expandPlaylist() {
        Intent buildIntent = new Intent("com.solretia.son.Audio629449.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio629449_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio629449/playlist_1075169_794668_629449";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio629449_PlaylistManager.setLastPlaylist(builder.build());
        buildIntent.putExtra("com.solretia.son.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629449_track_files);
        buildIntent.putExtra("com.solretia.son.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629449_track_titles);
        buildIntent.putExtra("com.solretia.son.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629449_track_descriptions);
        buildIntent.putExtra("com.solretia.son.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629449_track_types);
        buildIntent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", "Audio629449_playlist.json");
        buildIntent.putExtra("com.solretia.son.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(buildIntent);
        this.showRefreshItem();
    }

    /**
     * Only the file name travels in the intent; the playlist itself is handed over through
     * setLastPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.solretia.son.Audio629449.PlaylistManager.action.SAVE", null, this, Audio629449_PlaylistManager.class);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", "Audio629449_playlist.json");
        Audio629449_PlaylistManager.setLastPlaylist(this.playlist);
        this.startService(intent);
    }

    // Hands the freshly loaded playlist to the service, keeping the track it is currently on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens when the service or the new playlist is missing.
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service already holds the activity's current playlist, no index is
                // carried over. Otherwise the service's list must be the same playlist as the new
                // one, or the method returns without touching the service.
                if (!current.isEqualTo((Object) this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service list's own index is trusted only when its item matches what the
                    // service is playing; otherwise the playing item is looked up in the new list
                    // by item, then by uri. Example: the service plays uri U, found at index 2 in
                    // the new list, so index 2 becomes current.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An item not found leaves index -1, and the new list's current index stays as
                    // it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state follows the service so the list shows the right playing or
                // paused marker.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist at all, which simply hands the new one
            // over.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then restores the scroll
     * position. Pending autoplay runs only if the service is stopped, or paused on a different
     * playlist, so a track already paused on this list is not restarted.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            PlaylistAdapter adapter = null;
            if (this.recyclerView.getAdapter() == null) {
                adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio629449);
                this.recyclerView.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                boolean isSamePlaylist;
                if (this.autoPlayTrack >= 0) {
                    isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                        this.playTrackAt(this.autoPlayTrack);
                    }

                    // The requested track is consumed even when playback was not started, so it
                    // never fires on a later refresh.
                    this.autoPlayTrack = -1;
                } else {
                    if (!this.autoPlayFirst) {
                        return;
                    }

                    isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                        this.playTrackAt(0);
                    }
                }

                this.autoPlayFirst = false;
            }
        }

    }

    /**
     * Moves the playlist cursor, then asks the service to play that index. trackTitleView is
     * cleared so the next lookup is fresh and updateSeekBar takes the service's now-playing text.
     * If the adapter yields no item or the service is missing, only the cursor moves.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        // recyclerView is assigned in onCreate, before any row or menu can call this.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.solretia.son.extra.TRACK_INDEX", position);
            this.startService(intent);
            this.trackTitleView = null;
            // The same play intent doubles as the bind intent when the activity is not bound.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }

    }

    /**
     * Looks the seek bar up again on each call, since onStop drops it. When the service plays this
     * playlist, bar, times and title come from the service and polling starts during playback;
     * otherwise every control falls back to the no-track state.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached, no
                    // status is known, or the title still says no_track, so a message already
                    // shown there is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int currentPosition = this.audioService.getPosition();
                    String timeString;
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        timeString = TimeFormat.format(currentPosition);
                    } else {
                        this.seekBar.setProgress(0);
                        timeString = "0:00";
                    }

                    this.setCurrentTime(timeString);
                    int totalDuration = this.audioService.getDuration();
                    if (totalDuration != -1) {
                        timeString = TimeFormat.format(totalDuration);
                    } else {
                        timeString = "0:00";
                    }

                    this.setTotalTime(timeString);
                    // Polling is started only while playing; a paused track keeps its last
                    // position.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // User drags seek the service and update the time label; setProgress calls from
                // code pass fromUser false and are ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTitleBlink();
                // The list is redrawn so rows drop any playing marker.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Looks up and caches the label on first use; a missing view makes the call a no-op.
     * setTotalTime works the same way.
     */
    private void setCurrentTime(String timeString) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeString);
        }

    }

    private void setTotalTime(String timeString) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeString);
        }

    }

    /**
     * statusText is set even when no title view exists, so the text is still saved and restored.
     */
    private void setTrackTitle(String titleText) {
        this.statusText = titleText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(titleText);
        }

    }

    private void startTitleBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Restores visibility so stopping mid-blink never leaves the label hidden; needs the label to
     * have been looked up already.
     */
    private void stopTitleBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Inflates the music controls, wires buttons and the list, restores saved state, then obtains
     * the playlist: from the manager when expandable, from the resource arrays otherwise, or by
     * waiting for a manager already at work. Theme colors are applied last, once every control
     * exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio629449_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 (View.NO_ID) leaves the inflated view with the id its own layout gives it.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change the list's own size, letting it
        // skip a full relayout on item changes.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultIconRes == -1) {
            this.defaultIconRes = AppColors.getDefault(this);
        }

        boolean isNewItem = false;
        if (savedInstanceState != null) {
            // Restores the saved bundle, including track-info texts and menu progress flags; a
            // non-null GettingTrackInfo item means a fetch was running when the state was saved.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                isNewItem = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Shows the saved title right away, before the service has connected.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent initIntent = this.getIntent();
        // Extras are read only on a fresh start, so a recreated activity does not autoplay again.
        if (initIntent != null && savedInstanceState == null) {
            this.autoPlayTrack = initIntent.getIntExtra("AutoPlayTrack", -1);
            initIntent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;
        // When the manager is idle, an expandable playlist is loaded from its file with a maximum
        // age of 86400000 ms, 24 × 60 × 60 × 1000, that is one day, or 0 when the info dialog was
        // open or a fetch was running; a non-expandable one is built straight from the arrays and
        // shown.
        if (!Audio629449_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio629449_track_types, R.array.Audio629449_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMilliseconds = 86400000L;
                if (this.showingTrackInfo || isNewItem) {
                    maxAgeMilliseconds = 0L;
                }

                this.loadPlaylistFile(maxAgeMilliseconds);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio629449/playlist_1075169_794668_629449";
                Playlist.PlaylistExpander localized = expander.withResources(this, R.array.Audio629449_track_files, R.array.Audio629449_track_titles, R.array.Audio629449_track_descriptions, R.array.Audio629449_track_types);
                localized.loadMode = Playlist.LoadMode.AUTOMATIC;
                localized.shuffleMode = this.getShuffleMode();
                localized.repeatMode = this.getRepeatMode();
                localized.ownerClassName = this.getClass().getName();
                this.playlist = localized.build();
                this.refreshAdapter();
            }
        } else {
            // When the manager is already loading or expanding, its broadcast will deliver the
            // playlist; only a fresh start recomputes expandability, and progress is shown if
            // expansion is running.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio629449_track_types, R.array.Audio629449_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio629449_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) this.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 means no toolbar color yet, so the theme supplies the colors.
        this.applyThemeColors(-1);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved on stop unless the manager is saving or expanding, so a save never
        // overlaps other manager work.
        if (this.playlistExpandable && !Audio629449_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // The running sync task is cancelled here because the cache service it uses is unbound
        // just below.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Both services are bound together in onStart, so both are unbound under the same
        // condition, including a bind that has not connected yet.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.serviceConnection);
            this.unbindService(this.cacheConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cached views are dropped so the next updateSeekBar looks them up again; progress is
        // hidden while stopped.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    /**
     * Saves track-info state, progress flags and the title text. The scroll offset is written only
     * when the info dialog is open and its view exists; otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        if (this.pendingItem != null) {
            outstate.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outstate.putString("LastBad7Html", this.lastBadHtml);
        outstate.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outstate.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outstate.putString("TrackInfoTitle", this.trackInfoTitle);
        outstate.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outstate.putString("TrackInfoArtist", this.trackInfoArtist);
        outstate.putString("TrackInfoYear", this.trackInfoYear);
        outstate.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outstate.putString("TrackInfoDescription", this.trackInfoDescription);
        outstate.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outstate.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outstate.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outstate.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Cancels a running fetch, clears the pending item and the service reference, and stops the
     * blinker before handing over to the superclass.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Request codes 1 to 3 come from requestToneWithPermission and map back to ringtone,
     * notification and alarm. A grant sets the tone for pendingItemIndex; a denial sets nothing.
     * The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsTone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsTone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsTone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRingtoneType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Code 50 is the return from the write-settings screen. The result code is not consulted;
     * canWrite is checked again, and if allowed the flow continues with the storage-permission
     * step for the stored request, otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (this.canWriteSettings()) {
                    if (this.pendingRingtoneType != -1 && this.pendingItemIndex != -1) {
                        this.requestToneWithPermission(this.pendingRingtoneType, this.pendingItemIndex);
                    }
                } else {
                    this.pendingRingtoneType = -1;
                    this.pendingItemIndex = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the scroll position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * On return from the background an expandable playlist is brought up to date: an EXPANDED
     * status triggers a new expansion, SAVED a load with a one-day maximum age; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio629449_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistFile(86400000L);
            }
        }

    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * titleColor -1 means no swatch color, leaving the controls background unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int textColor) {
        if (titleColor != -1) {
            this.swatchColor = titleColor;
            LinearLayout controlsView = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(this.swatchColor);
            }
        }

        this.applyThemeColors(textColor);
    }

    /**
     * With fallbackColor -1 the active color comes from the toolbar theme attribute, if the theme
     * defines one; otherwise fallbackColor is used as is. The inactive color is derived from that
     * theme and the active color, or equals the active one without the attribute. Example:
     * fallback -1 and no toolbar_theme attribute leave both colors equal to the previous active
     * color.
     */
    private void applyThemeColors(int fallbackColor) {
        int toolbarThemeColor = fallbackColor;
        if (fallbackColor == -1) {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                toolbarThemeColor = ThemeUtils.getActiveColor(ThemeUtils.resolveStyle(this, themeRes));
                this.activeColor = toolbarThemeColor;
            }
        } else {
            this.activeColor = toolbarThemeColor;
        }

        this.inactiveColor = this.activeColor;
        int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveStyle(this, themeRes), this.activeColor);
        }

        ImageView buttonView = (ImageView) this.findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) this.findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        buttonView = (ImageView) this.findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) this.findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // apply the real state once the service connects.
        buttonView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

    }

    /**
     * Share is shown with SHOW_AS_ACTION_ALWAYS (2) or removed. The refresh entry is kept only
     * when needRefreshAction is set, and a progress request made before the menu existed is
     * replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;
        if (this.shareActionVisible) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshItem();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens; any
     * shuffle mode other than SEQUENTIAL checks the "on" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        SubMenu submenu;
        MenuItem item;
        if (shuffleMenu != null) {
            submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = this.getShuffleMode();
                item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        shuffleMenu = menu.findItem(R.id.repeat_mode);
        if (shuffleMenu != null) {
            submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                }

                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share, refresh, stop, go-to-current and, with a playlist, the repeat entries report handled;
     * other ids fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode mode1;
        switch (item.getItemId()) {
            case R.id.share:
                handled = true;
                // Share text comes from the service when it has a track: its now-playing text
                // unless empty or no_track, plus the current item's URL. Without a service track
                // the playlist's current item is described instead. If nothing was found, the name
                // from AppColors.getName fills the listening_to string.
                String currentlyPlaying = "";
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        AudioItem item1 = this.playlist.getCurrentItem();
                        currentlyPlaying = this.describeItem(item1);
                    }
                } else {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        currentlyPlaying = this.getString(R.string.listening_to, new Object[]{title});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (currentlyPlaying.length() > 0) {
                            currentlyPlaying = currentlyPlaying + " ";
                        }

                        currentlyPlaying = currentlyPlaying + currentItem.uri;
                    }
                }

                if (currentlyPlaying.length() == 0) {
                    currentlyPlaying = this.getString(R.string.listening_to, new Object[]{AppColors.getName(this, this.defaultIconRes)});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", currentlyPlaying);
                this.startActivity(shareIntent);
                break;
            case R.id.refresh:
                handled = true;
                // The scroll position is saved before the list is replaced by the expanded
                // playlist.
                this.saveListPosition();
                this.expandPlaylist();
                this.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                handled = true;
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            case R.id.goto_current_track:
                handled = true;
                // Always just shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                this.applyShuffleMode(mode, null);
                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                this.applyShuffleMode(mode, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries act only when a playlist exists.
                if (this.playlist != null) {
                    handled = true;
                    mode1 = Playlist.RepeatMode.OFF;
                    this.applyRepeatMode(mode1, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    handled = true;
                    mode1 = Playlist.RepeatMode.ALL_TRACKS;
                    this.applyRepeatMode(mode1, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    handled = true;
                    mode1 = Playlist.RepeatMode.ONE_TRACK;
                    this.applyRepeatMode(mode1, null);
                }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio629449_activity_title);
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Play hands the activity's playlist to the service and starts it at the playlist's current
     * index, or 0 with no playlist. Next and previous go to the service when it plays this
     * playlist; otherwise they only move the local cursor and redraw the list. Shuffle toggles,
     * and repeat cycles with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewID = view.getId();
            Intent toneIntent;
            if (viewID == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    toneIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    toneIntent.putExtra("com.solretia.son.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    toneIntent.putExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
                    this.startService(toneIntent);
                    this.getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewID == R.id.pause) {
                if (this.audioService != null) {
                    toneIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(toneIntent);
                }
            } else if (viewID == R.id.stop) {
                if (this.audioService != null) {
                    toneIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(toneIntent);
                }
            } else if (viewID == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    toneIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(toneIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewID == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    toneIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    this.startService(toneIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewID == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewID == R.id.indicator_repeat) {
                // Each tap advances one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
                // ALL_TRACKS back to OFF.
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case OFF:
                        this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.applyRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return materialHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        this.playTrackAt(position);
        this.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The item id of each entry is the row index and the group id names the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info), which onContextItemSelected reads back. Track
     * info is offered only when the item exists; the ringtone entry also needs a phone type other
     * than 0.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled && this.isNotGsmPhone()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * An item id of -1 is not a row entry and goes to the superclass. Tone groups 1 to 3 pass the
     * write-settings check, then the storage-permission step. Group 6 stores the item and shows
     * the loading dialog, whose preparation starts the fetch. Groups 11 to 19 act on the cache or
     * on playback of the given row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        } else {
            Intent executeIntent = null;
            AudioItem item1;
            PendingIntent pendingIntent;
            Intent intent;
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestToneWithPermission(1, position);
                        } else {
                            this.requestSettingsPermission(1, position);
                        }
                    }

                    return true;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestToneWithPermission(2, position);
                        } else {
                            this.requestSettingsPermission(2, position);
                        }
                    }

                    return true;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestToneWithPermission(3, position);
                        } else {
                            this.requestSettingsPermission(3, position);
                        }
                    }

                    return true;
                case 4:
                    if (this.shareMenuEnabled) {
                        if (this.playlist != null) {
                            item1 = this.playlist.getItem(position);
                            if (item1 != null) {
                                String text = this.describeItem(item1);
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to, new Object[]{AppColors.getName(this, this.defaultIconRes)});
                                }

                                executeIntent = new Intent("android.intent.action.SEND");
                                executeIntent.setType("text/plain");
                                executeIntent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (executeIntent != null) {
                            this.startActivity(executeIntent);
                        }
                    }

                    return true;
                case 6:
                    if (this.playlist != null) {
                        item1 = this.playlist.getItem(position);
                        if (item1 != null) {
                            this.pendingItem = item1;
                            this.showDialog(3);
                        }
                    }

                    return true;
                case 11:
                    if (this.playlist != null) {
                        item1 = this.playlist.getItem(position);
                        if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                            // Fresh request codes from IdGenerator keep these PendingIntents
                            // distinct, since PendingIntents with the same intent and request code
                            // are reused even when their extras differ.
                            int id = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String streamTitle = item1.title;
                            Intent playIntent = new Intent("com.solretia.son.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.solretia.son.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.solretia.son.extra.PLAYLIST_ID", playlist.id);
                            }

                            playIntent.putExtra("com.solretia.son.extra.PLAYLIST_MANAGER_PREFIX", Audio629449_PlaylistManager.getActionPrefix());
                            if (streamTitle != null && !streamTitle.isEmpty()) {
                                playIntent.putExtra("com.solretia.son.extra.TITLE", streamTitle);
                            }
                            Intent loadIntent = Audio629449_PlaylistManager.createLoadIntent(this, "Audio629449_playlist.json");
                            int loadRequestId = IdGenerator.next();
                            // The playlist load intent rides inside the play intent, and the play
                            // intent inside the download request, so a finished download carries
                            // what is needed to reload the playlist and start playback.
                            playIntent.putExtra("com.solretia.son.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, loadRequestId, loadIntent, 0));
                            pendingIntent = PendingIntent.getService(this, id, playIntent, 0);
                            if (pendingIntent != null) {
                                // The bound cache service is called directly; without it the same
                                // request goes out as a DOWNLOAD intent with AUTOPLAY true.
                                if (this.cacheService != null) {
                                    this.cacheService.requestDownload(item1.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.solretia.son.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.solretia.son.extra.FROM_URI", item1.uri);
                                    intent.putExtra("com.solretia.son.extra.AUTOPLAY", true);
                                    intent.putExtra("com.solretia.son.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(intent);
                                }

                                this.getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    return true;
                case 12:
                    if (this.playlist != null) {
                        item1 = this.playlist.getItem(position);
                        // Same checks as group 11, but the download has no autoplay.
                        if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item1.uri);
                            } else {
                                intent = new Intent("com.solretia.son.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.solretia.son.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.solretia.son.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }

                    return true;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (this.playlist != null && this.cacheService != null) {
                        item1 = this.playlist.getItem(position);
                        if (item1 != null) {
                            this.cacheService.cancelDownload(item1.uri);
                        }
                    }

                    return true;
                case 14:
                case 15:
                    this.playTrackAt(position);
                    this.getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause and stop act only when the row is the current item of the playlist the
                    // service holds, so other rows cannot pause unrelated playback.
                    if (this.audioService != null && this.playlist != null) {
                        boolean playOnThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if (playOnThisPlaylist) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                    }

                    return true;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        boolean playOnThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if (playOnThisPlaylist) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                    }

                    return true;
                case 18:
                    // Resets the row's stored cache value to 0 and, for the current track, seeks
                    // to the start. handled is true when either step ran, and then the list
                    // redraws. Example: a non-current row with no cache service changes nothing.
                    if (this.audioService != null && this.playlist != null) {
                        boolean handled = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setItemValue(this.playlist.getItemKey(position), 0);
                            }

                            handled = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemValue(this.playlist.getItemKey(position), 0);
                            handled = true;
                        }

                        if (handled) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    return true;
                case 19:
                    if (this.playlist != null) {
                        item1 = this.playlist.getItem(position);
                        if (item1 != null) {
                            // Without the bound cache service a DELETE intent carries the uri
                            // instead.
                            if (this.cacheService != null) {
                                this.cacheService.deleteCached(item1.uri);
                            } else {
                                intent = new Intent("com.solretia.son.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.solretia.son.extra.FROM_URI", item1.uri);
                                this.startService(intent);
                            }
                        }
                    }

                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
    }

    /**
     * Managed dialogs: id 2 is the track-info dialog and id 3 the loading dialog. Android calls
     * this once per id until removeDialog, and onPrepareDialog on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                dialog = this.prepareTrackInfoDialog();
                break;
            case 3:
                dialog = this.prepareLoadingDialog();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll. OK and cancel both clear showingTrackInfo so the
     * dialog is not restored later.
     */
    private Dialog prepareTrackInfoDialog() {
        LayoutInflater factory = LayoutInflater.from(this);
        this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        Dialog dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
            }
        }).create();
        return dialog;
    }

    /**
     * Cancelling stops the fetch and removes the dialog, so the next showDialog(3) builds and
     * prepares a new one and starts a new fetch. Without a running task the cancel only closes the
     * dialog.
     */
    private Dialog prepareLoadingDialog() {
        final ProgressDialog loadingDialog = new ProgressDialog(this);
        Dialog dialog = loadingDialog;
        loadingDialog.setMessage(this.getString(R.string.getting_track_info));
        loadingDialog.setIndeterminate(true);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (trackInfoTask != null) {
                    trackInfoTask.cancel(true);
                    trackInfoTask = null;
                    pendingItem = null;
                    removeDialog(3);
                }

            }
        });
        return dialog;
    }

    /**
     * For id 2 each section of the info view is filled from the trackInfo fields, and a section
     * whose text is null or empty is hidden with its heading and line. For id 3 the fetch for
     * pendingItem starts: stream info for live streams, tag metadata for assets or URLs.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                View sectionHeading = null;
                View headingLine = null;
                TextView textView = null;
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String titleText = this.trackInfoTitle;
                    // An empty title shows the track_has_no_title text.
                    if (titleText == null || titleText.length() <= 0) {
                        titleText = this.getString(R.string.track_has_no_title);
                    }

                    titleView.setText(titleText);
                }

                sectionHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                headingLine = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.GONE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                sectionHeading = this.trackInfoView.findViewById(R.id.album_heading);
                headingLine = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.GONE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                sectionHeading = this.trackInfoView.findViewById(R.id.year_heading);
                headingLine = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.GONE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                sectionHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                headingLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.GONE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                sectionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                headingLine = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the view has been laid out with
                        // the new text; only this description branch restores the saved offset.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.GONE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A null pending item means there is nothing to fetch; the loading dialog is then
            // removed by a posted runnable.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream uri that failed before skips the network and shows the dialog with
                    // empty stream info.
                    if (this.differsFromLastHtml(item.uri)) {
                        this.pendingItem = item;
                        // The loader reports through this listener: success shows the info dialog,
                        // errors only record bad uris.
                        StreamInfoLoader loader = new StreamInfoLoader(new StreamInfoLoader.FetchListener() {
                            @Override
                            public void onInfoLoaded(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only codes -3 and -1 mark the uri as bad; other errors may
                                // pass, so the uri is asked again.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        });
                        this.trackInfoTask = loader;
                        loader.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingItem = item;
                    // The callback ends the fetch, drops the loading dialog and shows dialog 2
                    // with the tags; a tag title that is null or empty falls back to the item
                    // title.
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A null info (a failed read) leaves the tags empty.
                            String title = info != null ? info.title : null;
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            trackInfoAlbum = info != null ? info.album : null;
                            trackInfoArtist = info != null ? info.artist : null;
                            trackInfoYear = info != null ? info.year : null;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Assets are opened relative to the playlist folder. Example: folder "tracks"
                    // and uri "a.mp3" open "tracks/a.mp3"; a null or empty folder opens "a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask mdLoader = new AssetMetadataTask(callback);
                        this.trackInfoTask = mdLoader;

                        try {
                            String relativePath = item.uri;
                            String assetFolder = this.playlist != null ? this.playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                relativePath = assetFolder + "/" + relativePath;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(relativePath);
                            mdLoader.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any item that is neither a live stream nor an asset is read through its
                        // uri.
                        UrlMetadataTask urlLoader = new UrlMetadataTask(callback);
                        this.trackInfoTask = urlLoader;
                        urlLoader.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                // Posted, so the removal runs after this prepare call has returned.
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Reads the player type, binds both services once per start, registers the three local
     * receivers when not yet registered, and refreshes the controls, which show the no-track state
     * until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // BIND_AUTO_CREATE also creates the service if it isn't running.
            Intent intent = new Intent("com.solretia.son.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (this.audioServiceReceiver == null) {
            // The audio receiver hears state, now-playing text, position, track and error
            // broadcasts.
            filter = new IntentFilter("com.solretia.son.broadcast.STATE_CHANGED");
            filter.addAction("com.solretia.son.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solretia.son.broadcast.POSITION_CHANGED");
            filter.addAction("com.solretia.son.broadcast.TRACK_CHANGED");
            filter.addAction("com.solretia.son.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio629449.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        // Hears ringtone-set and error results from SetRingtoneService.
        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.solretia.son.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solretia.son.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Audio629449.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        // Hears the playlist manager's loaded, not-loaded, saved, expanded and error results.
        if (this.playlistReceiver == null) {
            filter = new IntentFilter("com.solretia.son.Audio629449.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solretia.son.Audio629449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solretia.son.Audio629449.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solretia.son.Audio629449.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solretia.son.Audio629449.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Audio629449.PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.updateSeekBar();
    }

    /**
     * Loads the content ad again once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Marks that the activity is being kept for a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk
     * and, when the service exists, with what it is playing. doInBackground returns whether any
     * record changed, and onPostExecute redraws the list only then. The activity field must be set
     * before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio629449 activity;

        CacheSyncTask() {
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] arg0) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // When isAvailable() is false no file check runs, so every pinned or downloaded
                // record counts as missing.
                boolean externalStorageMounted = ConnectivityUtils.isAvailable();
                boolean downloadAllowed = ConnectivityUtils.isDownloadAllowed();
                int len;
                if (this.activity.audioService != null) {
                    boolean playlistIsCurrent = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // Items are compared with AudioItem.empty() when the service plays another
                    // playlist, so none of them counts as current.
                    AudioItem currentItem = playlistIsCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    len = this.activity.playlist.size();
                    changed = false;

                    // The loop checks isCancelled before each item, so the cancel from onStop ends
                    // it early.
                    for (int i = 0; i < len && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsCurrent = item.isSameTrack(currentItem);
                            boolean isValid;
                            if (this.activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                // A pinned record whose file is missing loses its flag. A
                                // DOWNLOADED record gets the flag when its file exists and falls
                                // back to NONE when not; either way it counts as a change.
                                if (cacheItem.pinned) {
                                    isValid = false;
                                    if (externalStorageMounted) {
                                        isValid = this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getItemPath(cacheItem.fileName))).exists();
                                    }

                                    if (!isValid) {
                                        this.activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    isValid = false;
                                    if (externalStorageMounted) {
                                        isValid = this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getItemPath(cacheItem.fileName))).exists();
                                    }

                                    if (isValid) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads restart when downloads are allowed and the item
                                // is cacheable and not a live stream.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playlistIsCurrent || !itemIsCurrent) {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it as
                            // is.
                            if (playlistIsCurrent && itemIsCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback states are left
                    // untouched.
                    len = this.activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < len && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isValid;
                            if (this.activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    isValid = false;
                                    if (externalStorageMounted) {
                                        isValid = this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getItemPath(cacheItem.fileName))).exists();
                                    }

                                    if (!isValid) {
                                        this.activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    isValid = false;
                                    if (externalStorageMounted) {
                                        isValid = this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getItemPath(cacheItem.fileName))).exists();
                                    }

                                    if (isValid) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean result is unboxed; the redraw is skipped after cancellation or when
            // nothing changed.
            boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the
     * activity's, a failed load starts an expansion, and an expansion error hides progress. A
     * saved result needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status;
            if ("com.solretia.son.Audio629449.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old playlist; a service with no list counts as a match.
                boolean isPlayingThisPlaylist = false;
                if (Audio629449.this.audioService != null) {
                    isPlayingThisPlaylist = Audio629449.this.audioService.getPlaylist() == null || Audio629449.this.audioService.getPlaylist().isSamePlaylist(Audio629449.this.playlist);
                }

                Playlist.RepeatMode repeatMode = Audio629449.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio629449.this.getShuffleMode();
                Playlist loadedPlaylist = Audio629449_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    // The persisted shuffle and repeat choices override whatever the loaded file
                    // holds.
                    Audio629449.this.playlist = loadedPlaylist;
                    Audio629449.this.playlist.repeatMode = repeatMode;
                    Audio629449.this.playlist.shuffleMode = shuffleMode;
                    Audio629449.this.syncServicePlaylist(Audio629449.this.playlist);
                    Audio629449.this.refreshAdapter();
                    Audio629449.this.updateShuffleIcon(Audio629449.this.getShuffleMode());
                    Audio629449.this.updateRepeatIcon(Audio629449.this.getRepeatMode());
                    // The loaded playlist is saved again right away through the manager.
                    Audio629449.this.savePlaylist();
                    if (isPlayingThisPlaylist) {
                        Audio629449.this.audioService.setPlaylist(Audio629449.this.playlist);
                        Audio629449.this.audioService.startIndex = 0;
                    }

                    Audio629449.this.updateSeekBar();
                    // A service paused on this playlist starts the time label blinking.
                    if (Audio629449.this.audioService != null && Audio629449.this.isPlayingThisPlaylist() && Audio629449.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio629449.this.startTitleBlink();
                    }
                }
            } else if ("com.solretia.son.Audio629449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable file was found, so the arrays are expanded instead.
                Audio629449.this.expandPlaylist();
            } else if ("com.solretia.son.Audio629449.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThisPlaylist = false;
                if (Audio629449.this.audioService != null) {
                    isPlayingThisPlaylist = Audio629449.this.audioService.getPlaylist() == null || Audio629449.this.audioService.getPlaylist().isSamePlaylist(Audio629449.this.playlist);
                }

                Playlist.RepeatMode repeatMode = Audio629449.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio629449.this.getShuffleMode();
                Playlist expandedPlaylist = Audio629449_PlaylistManager.getLastPlaylist();
                if (expandedPlaylist != null) {
                    Audio629449.this.playlist = expandedPlaylist;
                    Audio629449.this.playlist.repeatMode = repeatMode;
                    Audio629449.this.playlist.shuffleMode = shuffleMode;
                    Audio629449.this.syncServicePlaylist(Audio629449.this.playlist);
                    Audio629449.this.refreshAdapter();
                    Audio629449.this.updateShuffleIcon(Audio629449.this.getShuffleMode());
                    Audio629449.this.updateRepeatIcon(Audio629449.this.getRepeatMode());
                    if (isPlayingThisPlaylist) {
                        Audio629449.this.audioService.setPlaylist(Audio629449.this.playlist);
                        Audio629449.this.audioService.startIndex = 0;
                    }
                }

                // Progress is hidden even when the manager had no playlist to hand over.
                Audio629449.this.hideRefreshItem();
            } else if (!"com.solretia.son.Audio629449.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.solretia.son.Audio629449.PlaylistManager.broadcast.ERROR".equals(action)) {
                    status = intent.getStringExtra("com.solretia.son.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // valueOf throws IllegalArgumentException for a name that is not a
                        // PlaylistStatus constant.
                        PlaylistStatus ps = PlaylistStatus.valueOf(status);
                        switch (ps) {
                            case ERROR_EXPANDING:
                                Audio629449.this.hideRefreshItem();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.solretia.son.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.solretia.son.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts in the controls, but only while the service plays this playlist;
     * broadcasts about other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio629449.this.isPlayingThisPlaylist()) {
                String error;
                if ("com.solretia.son.broadcast.STATE_CHANGED".equals(action)) {
                    // The state arrives as a PlaybackState constant name; a null or unknown name
                    // makes valueOf throw.
                    error = intent.getStringExtra("com.solretia.son.extra.STATE");
                    intent.getIntExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(error);
                    switch (state) {
                        // Preparing shows the pause button with the service's now-playing text and
                        // zeroes the progress. Stopped zeroes progress and shows play. Playing
                        // lets updateSeekBar restart polling. Paused shows play and starts
                        // blinking.
                        case Preparing:
                            if (Audio629449.this.audioService != null) {
                                Audio629449.this.setTrackTitle(Audio629449.this.audioService.getNowPlayingText());
                            }

                            Audio629449.this.updatePlayPauseButtons(true);
                            Audio629449.this.stopTitleBlink();
                            if (Audio629449.this.seekBar != null) {
                                Audio629449.this.seekBar.setProgress(0);
                            }

                            Audio629449.this.setCurrentTime("0:00");
                            break;
                        case Stopped:
                            if (Audio629449.this.seekBar == null) {
                                Audio629449.this.seekBar = (SeekBar) Audio629449.this.findViewById(R.id.seekbar);
                            }

                            if (Audio629449.this.seekBar != null) {
                                Audio629449.this.seekBar.setProgress(0);
                            }

                            Audio629449.this.setCurrentTime("0:00");
                            Audio629449.this.updatePlayPauseButtons(false);
                            Audio629449.this.stopTitleBlink();
                            // Stopping clears the title to "" unless it already shows no_track.
                            if (Audio629449.this.statusText != null && !Audio629449.this.statusText.equals(Audio629449.this.getString(R.string.no_track))) {
                                Audio629449.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio629449.this.updateSeekBar();
                            Audio629449.this.updatePlayPauseButtons(true);
                            Audio629449.this.stopTitleBlink();
                            break;
                        case Paused:
                            Audio629449.this.updatePlayPauseButtons(false);
                            Audio629449.this.startTitleBlink();
                            break;
                        default:
                            break;
                    }

                    // Rows redraw after every state change so the playing marker follows the
                    // state.
                    RecyclerView.Adapter adapter = Audio629449.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.solretia.son.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio629449.this.seekBar != null) {
                        // A missing SEEK_POSITION extra reads as 0.
                        int seekPosition = intent.getIntExtra("com.solretia.son.extra.SEEK_POSITION", 0);
                        Audio629449.this.seekBar.setProgress(seekPosition);
                        Audio629449.this.setCurrentTime(TimeFormat.format(seekPosition));
                    }
                } else if ("com.solretia.son.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.solretia.son.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track; non-empty text arriving while the service is
                    // stopped and a real title is shown becomes "", matching the Stopped handling.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio629449.this.getString(R.string.no_track);
                    } else if (Audio629449.this.audioService != null && Audio629449.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio629449.this.statusText != null && !Audio629449.this.statusText.equals(Audio629449.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }

                    Audio629449.this.setTrackTitle(nowPlayingText);
                } else if (!"com.solretia.son.broadcast.TRACK_CHANGED".equals(action) && "com.solretia.son.broadcast.ERROR".equals(action)) {
                    error = intent.getStringExtra("com.solretia.son.extra.ERROR_MESSAGE");
                    if (error != null) {
                        Audio629449.this.setTrackTitle(error);
                    }
                }

            }
        }
    }
}
