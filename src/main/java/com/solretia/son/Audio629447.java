/*
 * Shows one fixed playlist of audio tracks with transport controls, a seek bar and per-track
 * context actions, while playback runs in AudioService and cache bookkeeping in AudioCacheService,
 * both bound in onStart and unbound in onStop. The playlist comes either straight from resource
 * arrays or from the Audio629447_PlaylistManager service, which is started with LOAD, EXPAND or
 * SAVE intents, passes Playlist objects through its static current-playlist holder, and answers
 * with local broadcasts that PlaylistManagerReceiver turns into the playlist field. Player changes
 * reach the screen through AudioServiceReceiver broadcasts and a one-second progress runnable.
 * Shuffle and repeat choices live in a named preferences file and are pushed into both the local
 * playlist and the service's playlist. Track details use two managed dialogs: progress dialog 3
 * starts a lookup, and showTrackInfo fills the track-info fields and opens dialog 2.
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
import android.content.res.Resources;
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
 * Implements the click listener for its own control buttons and both PlaylistAdapter callbacks, so
 * the adapter created in refreshPlaylistAdapter gets this activity for row clicks and for
 * long-press menus.
 */
public class Audio629447 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;

    /**
     * The list and its linear layout manager are created in onCreate; layoutManager is also used
     * to save and restore the first visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Created and executed each time the cache service connects, and cancelled and dropped in
     * onStop.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    /**
     * The activity's playlist. It is replaced when the playlist manager broadcasts a loaded or
     * expanded list, and by the service's own object when the service connects already holding the
     * same playlist, so both then share one instance.
     */
    private Playlist playlist;
    private ServiceHolder cacheSession;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set when a bind to the player service has been asked for but may not have connected yet;
     * onStart checks it with serviceBound so the services are bound once per start, and onStop
     * clears both flags after unbinding.
     */
    private boolean serviceBindRequested;

    /**
     * True while the track-info dialog should be visible; saved and restored through the bundle,
     * and cleared by the dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * The track-info fields are what onPrepareDialog reads for dialog 2; showTrackInfo sets them
     * and onCreate restores them, so the dialog can be rebuilt after recreation. The scroll offset
     * is read from the dialog's scroll view in onSaveInstanceState.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The inflated content of dialog 2, kept so onPrepareDialog and onSaveInstanceState can find
     * its child views.
     */
    private View trackInfoView;
    /**
     * The item whose details are being looked up; saved in the bundle so a recreated activity can
     * look it up again, and cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a stream URL in isNewMetadataUrl to decide whether a live stream's details are
     * fetched again; declared volatile so a write on one thread is visible on others.
     */
    volatile String lastMetadataUrl;

    /**
     * The refresh action item; null until the options menu is created and whenever the refresh
     * action is removed from it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
     * replays it, and it survives recreation through the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh action; set for an expandable playlist in
     * setupPlaylists or restored from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes through the playlist manager rather than straight from resource
     * arrays; it decides whether onStop saves the list and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both a playlist and the service exist; it is consumed in
     * refreshPlaylistAdapter or in onServiceConnected.
     */
    private boolean autoPlayPending;
    /**
     * Track to play automatically, read from the launching intent's AutoPlayTrack extra; -1 means
     * none, and it is reset to -1 once used so it plays at most once.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configChanging;


    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    
    /**
     * Shows refresh progress by expanding the refresh item's action view. Before the menu exists
     * the request is stored in startProgressWhenReady, and onCreateOptionsMenu calls this again
     * once refreshMenuItem is set.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view if there is one and drops any deferred request, so a later
     * menu creation does not restart the progress.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The accent tint marks SHUFFLE and the icon tint marks SEQUENTIAL or any other mode. The
     * SHUFFLE case changes only the tint and keeps whichever drawable the button already shows.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK gets the single-track drawable and every other mode the plain repeat drawable;
     * ONE_TRACK and ALL_TRACKS are tinted with the accent color, OFF and unknown modes with the
     * icon color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service, then the local playlist, the indicator and the shared
     * preferences. The mode is stored by its enum name under REPEAT_MODE so loadSavedRepeatMode
     * can turn it back with valueOf; the toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (service != null) {
            service.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously before returning, unlike apply.
                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void expandPlaylist() {
        // The playlist to expand goes through setCurrentPlaylist rather than the intent, and is
        // set before the service starts. The result returns as PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.solretia.son.Audio629447.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio629447_PlaylistManager.class);
        // The expander carries the same fixed key as setupPlaylists uses, the saved shuffle and
        // repeat modes and this class's name, so the manager builds the list with the modes the
        // user last chose.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio629447/playlist_1075169_794668_629447";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio629447_PlaylistManager.setCurrentPlaylist(expander.build());
        // The manager receives resource ids for the files, titles, descriptions and types arrays
        // rather than their contents, plus the JSON file name it saves to because
        // SAVE_AFTER_EXPANDING is true.
        intent.putExtra("com.solretia.son.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629447_track_files);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629447_track_titles);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629447_track_descriptions);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629447_track_types);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", "Audio629447_playlist.json");
        intent.putExtra("com.solretia.son.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Progress stays visible until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR
        // with status ERROR_EXPANDING, or until onStop stops it.
        startRefreshAnimation();
    }

    /**
     * Requests the saved JSON playlist with an age limit in milliseconds; callers pass 86,400,000
     * (one day) or 0. The answer returns as PLAYLIST_LOADED, which installs the list, or
     * PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.solretia.son.Audio629447.PlaylistManager.action.LOAD", null, this, Audio629447_PlaylistManager.class);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", "Audio629447_playlist.json");
        intent.putExtra("com.solretia.son.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Saves the current playlist to the JSON file. As in expandPlaylist, the object goes through
     * the manager's static holder, set before the service is started so it is in place when the
     * intent is handled.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.solretia.son.Audio629447.PlaylistManager.action.SAVE", null, this, Audio629447_PlaylistManager.class);
        saveIntent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", "Audio629447_playlist.json");
        Audio629447_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Fills the track-info fields from an item and an optional stream status and opens dialog 2.
     * The pending task and item are cleared first, so a save while the work is posted does not
     * store a finished lookup; the dialog work itself runs through mainHandler.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        pendingTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses and discards progress dialog 3 before the info dialog appears.
                    removeDialog(3);

                    String shoutStatus = "";

                    // ShoutcastInfo.empty() is recognised by reference. With a song title, the
                    // dialog title becomes the item title, a blank line, then the song. For
                    // example, "Radio" and "Song" give "Radio", two platform line separators,
                    // "Song".
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String crlf = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The status text is five lines: online or offline by whether status is
                        // non-zero, current and unique listeners, peak, maximum and bitrate,
                        // joined by the line separator.
                        shoutStatus = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + crlf +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + crlf +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + crlf +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutStatus;

                    // Artist, album and year are cleared on this path, so onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) creates the dialog on first use and then runs onPrepareDialog,
                    // which copies these fields into its views.
                    showDialog(2);
                    isNewMetadataUrl(item.uri);
                }
            });
        }
    }

    /**
     * Ends the lookup. The task and its item are both cleared, so onSaveInstanceState doesn't save
     * the item and a recreated activity doesn't fetch again.
     */
    void resetTrackInfo() {
        pendingTask = null;
        pendingTrackItem = null;
    }

    /**
     * Runs once the track-info fields are set: the dialog opens scrolled to the top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Runs just before showDialog(2). There is nothing to do, because onPrepareDialog fills every
     * view of dialog 2 each time it is shown.
     */
    void prepareTrackInfoDialog() {
    }

    /**
     * Reuses one Toast so a new message replaces the text of the one already on screen instead of
     * queueing another; null or empty messages are ignored.
     */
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
     * Maps a RingtoneManager type to its label for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int ringtoneTypeResId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(ringtoneTypeResId);
    }


    /**
     * Starts SetRingtoneService for the item at position. Checks run in order: external storage
     * mounted, a playlist present, a valid index, not a live stream, and for TYPE_RINGTONE a phone
     * radio; each failure shows its own long toast. The service receives the item, the playlist
     * folder and the type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem sapi = null;
            if (playlist != null) {
                sapi = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (sapi != null) {
                    // Live streams are refused with a message naming the requested sound type.
                    if (sapi.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.solretia.son.SetRingtoneService.AUDIO_ITEM", sapi);
                        intent.putExtra("com.solretia.son.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.solretia.son.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Runs a ringtone action once storage write permission is held. Callers pass the list position
     * as the second argument, and it is handed on as setAsRingtone's position. Both values are
     * kept in pendingRequestCode and pendingRingtoneType because a permission answer arrives
     * later, in onRequestPermissionsResult.
     */
    private void ensureStoragePermissionThenSetSound(final int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // When the platform says a rationale should be shown, the request goes through a
                // confirm dialog first; OK asks with the stored request code, and Cancel or back
                // clears the pending pair.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showConfirmDialog(
                            getString(R.string.file_save_permission_request),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ActivityCompat.requestPermissions(Audio629447.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    pendingRequestCode);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                        default:
                                            pendingRequestCode = -1;
                                            pendingRingtoneType = -1;
                                            break;
                                    }
                                }
                            },
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface unused) {
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                }
                            });
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            requestCode);
                }
            } else {
                // Permission already held: the request code (1, 2 or 3) chooses the sound type and
                // the action runs at once; any other code does nothing. The pending pair is
                // cleared afterwards.
                switch (requestCode) {
                    case REQUEST_SET_AS_RINGTONE:
                        setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                        break;
                    case REQUEST_SET_AS_NOTIFICATION_SOUND:
                        setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                        break;
                    case REQUEST_SET_AS_ALARM_SOUND:
                        setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                        break;
                    default:
                        break;
                }
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }

    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; back
     * or a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        Dialog alertDialog = alert.create();
        alertDialog.show();
    }


    /**
     * Explains, then opens the system screen for this app's write-settings permission. The request
     * code and position stay pending; onActivityResult with REQUEST_WRITE_SETTINGS (50) checks
     * canWriteSettings and either continues to ensureStoragePermissionThenSetSound or clears them.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

            showConfirmDialog(getString(R.string.write_settings_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    // The data URI is "package:" followed by this app's package
                                    // name, so the settings screen opens on this app.
                                    intent.setData(Uri.parse("package:" + getPackageName()));
                                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                case DialogInterface.BUTTON_NEUTRAL:
                                default:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }

                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface unused) {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    });

    }

    /**
     * True only when the cache service is bound, the name is non-empty and the cache service's
     * path for it exists on disk; PlaylistCacheSyncTask calls this from its worker thread.
     */
    private boolean isCacheFileAvailable(String cacheFileName) {
        return cacheService != null && cacheFileName != null && cacheFileName.length() > 0
                && new File(cacheService.getItemPath(cacheFileName)).exists();
    }

    /**
     * True when url is non-null and differs from lastMetadataUrl; a null url gives false. For
     * example, while lastMetadataUrl is null, any non-null url gives true.
     */
    private boolean isNewMetadataUrl(String url) {
        if (url != null) {
            if (!url.equals(lastMetadataUrl)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the list adapter on first use or hands the existing one the current playlist,
     * restores the saved scroll, then runs any pending auto-play. It does nothing before onCreate
     * has set recyclerView.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter gets this activity as both row-click and context-menu listener, plus
            // this screen's row layout.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio629447));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        if (playlist != null && service != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(service.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist, so a track already playing, or paused in this list, is not replaced.
                if (service.isStopped() ||
                        (service.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                // Both requests are cleared whether or not a track started, so auto-play is tried
                // at most once.
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(service.getPlaylist());
                if (service.isStopped() ||
                        (service.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Stores the first fully visible row in this activity's own preferences, plus the playlist's
     * playback state name and current index. These go to getPreferences, a different file from the
     * shuffle and repeat modes kept through getPreferences2.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and is stored as row 0.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist and reshuffles both for
     * SHUFFLE. The service's list is shuffled only when its order differs from the freshly
     * shuffled local list, or when there is no local list, so when both fields hold one shared
     * object it is shuffled once, not twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist sPlaylist = service != null ? service.getPlaylist() : null;
        if (sPlaylist != null) {
            sPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean samePlaylist = playlist != null ? !sPlaylist.hasSameOrder(playlist) : true;
                if (samePlaylist) {
                    sPlaylist.shuffle();
                }
            }
        }

        // The indicator and the PLAYLIST_MODE preference follow, the preference holding the enum
        // name for valueOf in loadSavedShuffleMode.
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The saved preference wins; the fallbacks (local playlist, then service, then SEQUENTIAL)
     * apply only when the preferences object is null, since loadSavedShuffleMode otherwise
     * defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (service != null) {
                shuffleMode = service.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Returns the stored name turned back with valueOf, or SEQUENTIAL when nothing is stored; a
     * stored string that is not a constant name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPreferences2();
        Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
        return shuffleMode;
    }

    /**
     * Same as loadSavedShuffleMode for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPreferences2();
        Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
                null;
        return repeatMode;
    }

    /**
     * Same fallback order as getShuffleMode, ending at OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (service != null) {
                repeatMode = service.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * A named file rather than getPreferences, so the stored modes do not depend on this
     * activity's class name.
     */
    private SharedPreferences getPreferences2() {
        return getSharedPreferences("com.solretia.son.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * statusText is updated even when the view is missing, so it stays the title saved in the
     * bundle and compared with the no_track string. The view is looked up lazily and cached until
     * onStop or playTrack clears it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String curTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(curTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Starts a track: sets the local index, gives the service this playlist and sends the play
     * action with the index. Nothing is sent when there is no adapter item at position or no
     * service.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // recyclerView must already exist; the adapter's item, not the playlist's, decides whether
        // position can be played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && service != null) {
            service.setPlaylist(playlist);
            service.startIndex = 0;

            service.setAutoPlay(false);

            Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
            intent.putExtra("com.solretia.son.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached title view makes updateSeekBarAndControls treat the title as
            // stale and refill it with the service's now-playing text.
            titleView = null;

            // When not bound, binding with the same play intent leads to onServiceConnected, which
            // refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarAndControls();
            }
        }
    }

    /**
     * Wires each control found in the inflated controls layout to onClick; missing views are
     * skipped, and play and pause are cached for updatePlayPauseButtons.
     */
    private void setupControls() {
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
            prevButton
                    .setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton
                    .setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. The bar is active only while
     * the service holds this playlist; otherwise everything resets to zero and no_track and the
     * list is redrawn.
     */
    private void updateSeekBarAndControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (service != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (service.hasTrack()) {
                    // Max and progress both use the service's units from getDuration and
                    // getPosition, and TimeFormat formats both.
                    seekBar.setMax(service.getDuration());

                    // The title is refilled from the service when the view was dropped, nothing
                    // was shown yet, or it still shows no_track.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(service.getNowPlayingText());
                    }

                    int curTime = service.getPosition();
                    // -1 from the service means no position and is shown as 0:00 with the bar at
                    // zero.
                    if (curTime != -1) {
                        seekBar.setProgress(curTime);
                        setCurrentTime(TimeFormat.format(curTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totTime = service.getDuration();
                    setTotalTime(totTime != -1 ? TimeFormat.format(totTime) : "0:00");

                    if (service.isPlaying()) {
                        // Starts the once-a-second progressUpdater, which reposts itself only
                        // while the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener on each call. Only touch changes seek, and only while the service
                // holds this playlist, though the current-time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean isTouch) {
                        if (isTouch && service != null) {
                            if (isPlayingCurrentPlaylist()) {
                                service.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar unused) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar unused) {
                    }
                });
                updatePlayPauseButtons(service.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True when the service and a local playlist both exist and isSamePlaylist matches them; most
     * service actions from this screen are gated by it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist());
    }

    /**
     * Shows one of play and pause when both views exist: pause while playing, play otherwise.
     * Playing on another playlist counts as not playing here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Decides where the playlist comes from. If the manager is idle, an expandable list is
     * requested with LOAD and arrives later by broadcast, while a plain one is built here from
     * resource arrays and shown at once. If the manager is busy, its broadcast will deliver the
     * list, and only the refresh state is set up here.
     */
    private void setupPlaylists(Bundle savedInstanceState, boolean serviceRunning) {
        if (!Audio629447_PlaylistManager.isLoading(this)) {
            // Expandability is decided from the track types and files arrays alone.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio629447_track_types, R.array.Audio629447_track_files);

            // serviceRunning is true here only when onCreate restored a pending track item, so
            // that case and a restored info dialog ask for a zero age limit.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Reuse a cached playlist for up to a day unless track info is being restored
                startPlaylistLoad(!showingTrackInfo && !serviceRunning ? 24 * 60 * 60 * 1000 : 0);
            } else {
                // Not expandable: the list is built synchronously from the four resource arrays
                // under the same key expandPlaylist uses, with the saved shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio629447/playlist_1075169_794668_629447";
                expander = expander.withResources(this,
                        R.array.Audio629447_track_files,
                        R.array.Audio629447_track_titles,
                        R.array.Audio629447_track_descriptions,
                        R.array.Audio629447_track_types);

                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the flags are computed; after recreation they already came from the
            // bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio629447_track_types, R.array.Audio629447_track_files);
            }

            // An expansion in progress shows refresh progress, deferred until the menu exists.
            if (Audio629447_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

    }

    /**
     * Picks an accent color and an icon color, then applies accent to play, pause, previous, next
     * and the three text views, and the icon color to shuffle and repeat. A listAccentColor of -1
     * means derive the accent from the toolbar theme's active color; the icon color is recomputed
     * from the toolbar theme whenever the theme has a toolbar style.
     */
    private void applyThemeColors(int listAccentColor) {
        if (listAccentColor == -1) {
            final int toolbarStyleResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyleResId != 0) {
                accentColor = ThemeUtils.getActiveColor(ThemeUtils.resolveStyle(this, toolbarStyleResId));
            }
        } else {
            accentColor = listAccentColor;
        }

        iconColor = accentColor;
        final int toolbarStyleResId = ThemeUtils.getAttrResourceId(Audio629447.this, R.attr.toolbar_theme);
        if (toolbarStyleResId != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveStyle(Audio629447.this, toolbarStyleResId), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Stops the paused-state blink and makes the current-time view visible, since the blink may
     * have left it hidden; nothing happens when either is null.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Write-settings permission is checked at runtime only from API 23; below that this reports
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as available; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || (tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Plays the tapped row; a negative position is ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the row position and its
     * group id names the action: 6 track info, 1 ringtone, 2 notification sound, 3 alarm, 4 share.
     * onContextItemSelected reads both back; for example, alarm on row 5 arrives as group 3, id 5.
     * Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    int groupId = 6;
                    menu.add(groupId, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry needs both its switch and a phone radio, the same condition
                // setAsRingtone checks later.
                if (ringtoneMenuEnabled) {
                    if (isTelephonyAvailable()) {
                        int groupId = 1;
                        menu.add(groupId, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationMenuEnabled) {
                    int groupId = 2;
                    menu.add(groupId, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    int groupId = 3;
                    menu.add(groupId, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    int groupId = 4;
                    menu.add(groupId, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Inflates the options menu, shows share as an always-visible action when enabled, and keeps
     * the refresh item only when needRefreshAction is set, replaying a progress request made
     * before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio item matching the current modes each time the menu opens: any shuffle mode
     * other than SEQUENTIAL checks the on item, and repeat falls back to the off item for OFF or
     * any unlisted mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeMenuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem shuffleModeItem = subMenu.findItem(shuffleModeMenuItemId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatModeItem = subMenu.findItem(repeatModeMenuItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items apply the mode but leave handled false, so super also receives them; repeat
     * items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            // The scroll is saved before the manager rebuilds the list, so refreshPlaylistAdapter
            // can restore it when the new list arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Share text prefers what the service is playing: the listening_to string around its
            // now-playing text, then the item's URL after a space. Without a service track it uses
            // the local current item through buildNowPlayingText, and if the text is still empty,
            // the app name.
            case R.id.share: {
                String nowPlayingText = "";

                if (service != null && service.hasTrack()) {
                    String title = service.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = service.getCurrentItem();
                    // The URL is appended only when the item reports one through hasUrl.
                    if (item1 != null && item1.hasUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppColors.getName(this, themeResId));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(intent);
                handled = true;
                break;
            }
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Order matters: the control stub is inflated before setupControls looks up its buttons, the
     * list and layout manager exist before a playlist reaches refreshPlaylistAdapter, and the
     * bundle is read before setupPlaylists because its flags and restored track item decide how
     * the playlist is loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This local broadcast manager is used for all three receivers in onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio629447_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            // If inflation returns null, the stub is hidden.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        setupControls();

        // setHasFixedSize(true) tells RecyclerView that adapter changes do not change its own
        // size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no theme chosen yet; the default theme supplies the app name used in share
        // text.
        if (themeResId == -1) {
            themeResId = AppColors.getDefault(this);
        }

        boolean serviceRunning = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastMetadataUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending track item marks serviceRunning, which setupPlaylists turns into
            // a zero age limit on the playlist load.
            if (pendingTrackItem != null) {
                serviceRunning = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once, before the service reconnects and refreshes it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These flags keep the refresh action and its progress across recreation, because
            // setupPlaylists does not recompute them while the manager is busy.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // The auto-play index is read from the launching intent only on a fresh start, so
        // recreation does not replay it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        setupPlaylists(savedInstanceState, serviceRunning);

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // A content ad is loaded into the contentAdLayout container here and again in
        // onDelayedAdLoad.
        final LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the accent from the toolbar theme until
        // onToolbarSwatchReady supplies a title color.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentLayout);
    }

    /**
     * Binds the player and cache services together once per start, registers the three local
     * receivers if not yet registered, and syncs the controls with whatever service state is
     * known.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The start intent with PLAYER_TYPE 0 is used here only to bind; playback starts later
        // through startService.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.solretia.son.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so one receiver is not registered twice.
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.solretia.son.broadcast.STATE_CHANGED");
            filter.addAction("com.solretia.son.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solretia.son.broadcast.POSITION_CHANGED");
            filter.addAction("com.solretia.son.broadcast.TRACK_CHANGED");
            filter.addAction("com.solretia.son.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.solretia.son.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solretia.son.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.solretia.son.Audio629447.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solretia.son.Audio629447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solretia.son.Audio629447.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solretia.son.Audio629447.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solretia.son.Audio629447.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Syncs now with what is known; once the service connects, onServiceConnected syncs again.
        updateSeekBarAndControls();

    }

    /**
     * Reverses onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the cache sync, unbinds both services, unregisters the receivers and drops cached views, so
     * the next onStart rebinds and looks the views up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio629447_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // cancel(true) may also interrupt the worker thread if the pass is running.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both connections are unbound under the same flags that onStart set when it bound them
        // together.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list scroll is saved on every pause, so restoreListScroll finds a recent row.
        saveListState();
        configChanging = false;
    }

    /**
     * Cancels an unfinished metadata task and stops the blink before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        service = null;

        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();

    }

    /**
     * Coming back from the stopped state, an expandable playlist is refreshed from the manager's
     * stored status: EXPANDED expands again, SAVED reloads with a one-day age limit (86,400,000
     * ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio629447_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }


    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * For request codes 1 to 3, a grant in the first result runs the matching action with the
     * stored position; an empty result array means the request was cancelled and nothing runs. The
     * pending pair is cleared for every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_AS_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_AS_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            case REQUEST_SET_AS_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * After the write-settings screen, a still-pending request continues with the storage check;
     * without the permission the pending pair is dropped. Every result also goes to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    ensureStoragePermissionThenSetSound(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Saves the lookup and dialog state under the keys onCreate reads. The scroll offset is read
     * from the live dialog view only while it is showing; otherwise the key is left out and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a running lookup stores its item, which onCreate then treats as a restored lookup.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastMetadataUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
     * Play sends the local current index (0 without a playlist) and makes the service take this
     * playlist. Previous and next go to the service only while it holds this playlist; otherwise
     * they move the local cursor and redraw the list without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();
        if (id == R.id.play) {
            if (service != null) {
                service.setPlaylist(playlist);
                service.startIndex = 0;
                Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                intent.putExtra("com.solretia.son.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (service != null) {
                Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (service != null) {
                Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(service.getPrevAction(), null, this, service.getClass());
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
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(service.getNextAction(), null, this, service.getClass());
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
            // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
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

    /**
     * The item id carries the row position set in onCreateItemContextMenu and the group id the
     * action; an id of -1 or an unknown group goes to super, and each known group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Sound actions first need write-settings permission, then storage permission; the
                // first one missing starts its request and keeps the code and position pending.
                case 1: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermissionThenSetSound(REQUEST_SET_AS_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_AS_RINGTONE, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermissionThenSetSound(REQUEST_SET_AS_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_AS_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermissionThenSetSound(REQUEST_SET_AS_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_AS_ALARM_SOUND, position);
                        }
                    }
                    break;
                }
                // Shares one row: its text from buildNowPlayingText, or the app name when empty; a
                // missing playlist or item shows an error instead.
                case 4: {
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(position);
                            if (item1 != null) {
                                String requestText = buildNowPlayingText(item1);

                                if (requestText.length() == 0) {
                                    requestText = getString(R.string.listening_to, AppColors.getName(this, themeResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, requestText);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Stores the row as the pending item and opens progress dialog 3, whose
                // onPrepareDialog starts the lookup.
                case 6: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            pendingTrackItem = item1;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Downloads the row into the cache and then plays it: the play intent is wrapped
                // in a PendingIntent that the download receives as its autoplay action. Only
                // cacheable, non-live items qualify. Two IdGenerator request codes keep this
                // PendingIntent and the nested load PendingIntent apart.
                case 11: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            boolean canSave = item1.isCacheable() && !item1.type.isLiveStream();
                            if (canSave) {
                                int requestCode = IdGenerator.next();
                                PendingIntent playIntent = null;
                                Playlist playlist = this.playlist;

                                String filename = item1.title;
                                Intent intent = new Intent("com.solretia.son.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.solretia.son.extra.TRACK_INDEX", position);
                                intent.putExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    intent.putExtra("com.solretia.son.extra.PLAYLIST_ID", playlist.id);
                                }
                                intent.putExtra("com.solretia.son.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio629447_PlaylistManager.getActionPrefix());

                                if (filename != null && !filename.isEmpty()) {
                                    intent.putExtra("com.solretia.son.extra.TITLE", filename);
                                }

                                // The nested load intent lets the player reload this playlist's
                                // JSON file when it is started from the download.
                                Intent loadIntent = Audio629447_PlaylistManager.createLoadIntent(this, "Audio629447_playlist.json");
                                intent.putExtra("com.solretia.son.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                playIntent = PendingIntent.getService(this, requestCode, intent, 0);

                                if (playIntent != null) {
                                    // Without a bound cache service the same request goes out as a
                                    // DOWNLOAD intent with AUTOPLAY true.
                                    if (cacheService == null) {
                                        Intent cacheIntent = new Intent(
                                                "com.solretia.son.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.solretia.son.extra.FROM_URI",
                                                item1.uri);
                                        cacheIntent.putExtra("com.solretia.son.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra(
                                                "com.solretia.son.extra.AUTOPLAY_INTENT", playIntent);
                                        startService(cacheIntent);
                                    } else {
                                        cacheService.requestDownload(item1.uri, false, true, playIntent);
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                // Downloads without playing; when unbound it uses the DOWNLOAD intent with
                // AUTOPLAY false.
                case 12: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            boolean canSave = item1.isCacheable() && !item1.type.isLiveStream();
                            if (canSave) {
                                if (cacheService == null) {
                                    Intent cacheIntent = new Intent(
                                            "com.solretia.son.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.solretia.son.extra.FROM_URI",
                                            item1.uri);
                                    cacheIntent.putExtra("com.solretia.son.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                } else {
                                    cacheService.download(item1.uri);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache service; without one nothing happens.
                case 13: {
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem item1 = playlist.getItem(position);
                            if (item1 != null) {
                                cacheService.cancelDownload(item1.uri);
                            }
                        }
                    }
                    break;
                }
                // Both groups play the row.
                case 14:
                case 15: {
                    playTrack(position);
                    break;
                }
                // Pauses only when the service holds this playlist and the row is its current
                // index; otherwise nothing happens.
                case 16: {
                    if (service != null && playlist != null) {
                        boolean canPlay = playlist.isSamePlaylist(service.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (canPlay) {
                            service.startIndex = 0;
                            service.setAutoPlay(false);
                            Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Same check as pause, then the stop action.
                case 17: {
                    if (service != null && playlist != null) {
                        boolean canStop = service != null && playlist != null && playlist
                                .isSamePlaylist(service
                                        .getPlaylist());
                        canStop = canStop && playlist.isCurrentIndex(position);
                        if (canStop) {
                            service.startIndex = 0;
                            service.setAutoPlay(false);
                            Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Resets the row's stored value in the cache service to 0, and when the row is the
                // current track of this playlist in the service, also seeks playback to 0.
                // curiosityKilled records whether anything changed, so the list is redrawn only
                // then.
                case 18: {
                    if (service != null && playlist != null) {
                        boolean audioServiceIsPlaying = playlist != null && playlist
                                .isSamePlaylist(service
                                        .getPlaylist());
                        audioServiceIsPlaying = audioServiceIsPlaying && playlist
                                .isCurrentIndex(position);

                        boolean curiosityKilled = false;
                        if (audioServiceIsPlaying) {
                            service.startIndex = 0;
                            service.setAutoPlay(false);
                            service.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemValue(playlist.getItemKey(position), 0);
                            }
                            curiosityKilled = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemValue(playlist.getItemKey(position), 0);
                                curiosityKilled = true;
                            }
                        }

                        if (curiosityKilled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the row's cached file, directly through the bound cache service or with
                // a DELETE intent when unbound.
                case 19: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            if (cacheService == null) {
                                Intent cacheIntent = new Intent(
                                        "com.solretia.son.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.solretia.son.extra.FROM_URI",
                                        item1.uri);
                                startService(cacheIntent);
                            } else {
                                cacheService.deleteCached(item1.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Dialog 2 is built around an inflated view kept in trackInfoView, and its OK button or cancel
     * clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops a
     * running task and forgets the item. Other ids go to super.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is inflated without a parent because the AlertDialog hosts it through
                // setView.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface unused) {
                                        showingTrackInfo = false;
                                    }
                                });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface unused) {
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For dialog 2 each of artist, album, year, stream status and
     * description shows its heading, divider and text only when its field is non-empty, and is
     * hidden otherwise. For dialog 3 it starts the lookup for pendingTrackItem.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing is filled unless the dialog is meant to be visible and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title string.
                        textView.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                        getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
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
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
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
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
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
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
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
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is restored only in the description branch, and posted so
                            // it runs after the new text has been laid out, when there is content
                            // to scroll to.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                scroll.scrollTo(0, trackInfoScrollY);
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
                break;
            case 3:
                // A local copy keeps the item stable while the field is reassigned below and
                // cleared by other paths.
                final AudioItem sa = pendingTrackItem;
                if (sa != null) {
                    if (sa.type.isLiveStream()) {
                        // A live stream is fetched again only when its URL differs from
                        // lastMetadataUrl. Otherwise the info dialog opens with
                        // ShoutcastInfo.empty().
                        boolean newUrl = isNewMetadataUrl(sa.uri);
                        if (newUrl) {
                            pendingTrackItem = sa;
                            Audio629447FetchCallback handler = new Audio629447FetchCallback(this, sa);
                            StreamInfoLoader streamLoader = new StreamInfoLoader(handler);
                            pendingTask = streamLoader;
                            streamLoader.execute(new String[] {sa.uri});
                        } else {
                            showTrackInfo(sa, ShoutcastInfo.empty());
                        }
                    } else {
                        // For non-stream items, assets are read through a file descriptor by
                        // AssetMetadataTask and anything else by URL through UrlMetadataTask; both
                        // report to the same callback.
                        pendingTrackItem = sa;
                        Audio629447TrackInfoCallback metadataHandler = new Audio629447TrackInfoCallback(this, sa);
                        boolean allowExtraction = sa.isAsset();
                        boolean metadataTaskStarted = true;
                        if (allowExtraction) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(metadataHandler);
                            pendingTask = assetTask;
                            try {
                                // The asset path is the playlist folder, "/" and the item URI, or
                                // the URI alone when the folder is null or empty; for example
                                // folder "tracks" and "a.mp3" give "tracks/a.mp3".
                                AssetFileDescriptor afd = getAssets().openFd(playlist != null && playlist.folder != null && !"".equals(playlist.folder) ?
                                playlist.folder + "/" + sa.uri : sa.uri);
                                assetTask.execute(new AssetFileDescriptor[] {afd});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                metadataTaskStarted = false;
                            }
                        } else {
                            UrlMetadataTask urlTask = new UrlMetadataTask(metadataHandler);
                            pendingTask = urlTask;
                            urlTask.execute(new String[] {sa.uri});
                        }
                        // If the asset could not be opened, the lookup is dropped and a posted
                        // task shows the dialog from the item alone.
                        if (!metadataTaskStarted) {
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Audio629447ShowTrackInfoTask(this, sa));
                            }
                        }
                    }
                } else {
                    // Without a pending item a posted toast task runs instead.
                    if (mainHandler != null) {
                        mainHandler.post(new Audio629447ToastTask(this));
                    }
                }
                break;
        }
    }

    /**
     * A swatch color other than -1 becomes the controls background; the title color goes to
     * applyThemeColors, where -1 again means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
        return getString(R.string.Audio629447_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Class names of the screens that can act as parent come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    /**
     * One checker shared by all instances; isParentReachable asks it with the string "material".
     */
    private static AndromoActivity.ParentReachability navigationChecker = new AndromoActivity.ParentReachability();

    @Override
    protected boolean isParentReachable() {
        return Audio629447.navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Worker-thread pass that reconciles the cache service's entries for each playlist item with
     * files on disk and with what the player is doing. It reads the activity's playlist and both
     * services, returns a Boolean saying whether any entry changed, and onPostExecute redraws the
     * list only then and only if not cancelled. The activity field must be set before execute.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Audio629447 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;

            // Without a playlist or a bound cache service the pass changes nothing and returns
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageAvailable = ConnectivityUtils.isAvailable();
                boolean downloadAllowed = ConnectivityUtils.isDownloadAllowed();
                if (activity.service != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.service.getPlaylist());
                    // When the service holds another playlist, the empty item is compared instead
                    // of a real current item.
                    AudioItem playingItem = samePlaylist ? activity.service
                            .getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    // isCancelled is checked before each item, so onStop's cancel ends the loop
                    // between items.
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean samePlayingItem = item.isSameTrack(playingItem);

                            if (activity.cacheService.containsItem(filename)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filename);

                                // A cached entry whose file is gone, or with no cache storage,
                                // loses its cached flag. A DOWNLOADED entry not yet marked cached
                                // becomes cached if its file exists, or is reset to NONE.
                                if (cacheItem.pinned) {
                                    if (!storageAvailable ||
                                            !activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(filename, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity
                                            .isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                // Queued entries are downloaded when downloads are allowed and the
                                // item is cacheable and not live; entries still marked PLAYING or
                                // STREAMING that are not the current item of this playlist in the
                                // service become STOPPED.
                                CacheItem.CacheState oldState = cacheItem.state;
                                if (downloadAllowed && oldState == CacheItem.CacheState.QUEUED) {
                                    boolean userInitiated = item.isCacheable() && !item.type.isLiveStream();
                                    if (userInitiated) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (oldState == CacheItem.CacheState.PLAYING ||
                                        oldState == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !samePlayingItem) {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // The service's current item then gets STREAMING or PLAYING while
                            // playing, PAUSED while paused, and is left alone when stopped.
                            if (samePlaylist && samePlayingItem) {
                                if (activity.service.isPlaying()) {
                                    if (activity.service.isStreaming()) {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else {
                                    if (activity.service.isPaused()) {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // With no player service bound only the file checks run; queued and playing
                    // states are left as they are.
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;

                            if (activity.cacheService.containsItem(filename)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filename);

                                if (cacheItem.pinned) {
                                    if (!storageAvailable ||
                                            !activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(filename, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity
                                            .isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    if (activity.cacheService == null) {
                    }
                }
            }

            return cacheChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (!isCancelled()) {
                // result is the Boolean returned by doInBackground.
                if ((Boolean) result) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; most actions check it
     * for null because it stays unset until the bind completes.
     */
    private AudioService service;
    private int accentColor;
    private int iconColor;


    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound;
    private ServiceConnection playerConnection;

    /**
     * Set when the cache service connects; while it is null, cache actions fall back to service
     * intents.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection;


    /**
     * Request codes: 50 for the write-settings screen, and 1, 2 and 3 for storage permission,
     * which also choose the sound type.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private static final int REQUEST_SET_AS_RINGTONE = 1;
    private static final int REQUEST_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_AS_ALARM_SOUND = 3;
    private String statusText;

    /**
     * -1 until onCreate resolves the default theme.
     */
    int themeResId = -1;

    /**
     * Switches for the context menu entries and the share action; each entry is added and handled
     * only while its switch is on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private AudioServiceReceiver serviceReceiver;

    /**
     * Pending permission request and row position; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private boolean blinkVisible;
    /**
     * Created in the constructor, so posted work runs on the thread that constructs the activity.
     */
    private final Handler mainHandler;
    /**
     * Toggles current-time visibility while paused; started on the Paused state and stopped by
     * stopBlinking.
     */
    private BlinkTimer blinker;
    private Runnable progressUpdater;
    private int displayRotation;
    private int toolbarColor;


    /**
     * Builds the two service connections, the blinker and the progress runnable once per instance,
     * so the connection objects given to bindService in onStart are the same ones passed to
     * unbindService in onStop.
     */
    public Audio629447() {
        accentColor = -536870913;
        iconColor = -536870913;
        blinkVisible = false;
        mainHandler = new Handler();
        displayRotation = -1;

        playerConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                // The binder holds a reference to the service, read through serviceRef.get().
                service = (AudioService) ((ServiceBinder) binder).serviceRef.get();

                serviceBound = true;
                updateSeekBarAndControls();

                if (service != null) {
                    // A service already paused on this playlist starts the blink at once.
                    if (isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = service.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

                // If the service holds the same playlist, the activity adopts the service's object
                // so changes on either side are shared; if the service has none or an empty one,
                // it receives the local playlist. Any pending auto-play then runs.
                if (playlist != null && service != null) {
                    Playlist sPlaylist = service.getPlaylist();
                    if (sPlaylist != null && sPlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(sPlaylist)) {
                            playlist = sPlaylist;
                            service.startIndex = 0;
                            service.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(sPlaylist);
                            }
                        }
                    } else {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                        service.setAutoPlay(false);
                    }

                    if (autoPlayTrackIndex >= 0) {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    } else {
                        if (autoPlayPending) {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                }

                // The indicators are redrawn on connect from the saved modes.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                // Selects audio_cache.dat as the cache file, merges entries from
                // Audio629447_cache.dat into it through mergeAndDelete, then starts the sync pass.
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;

                cacheService.selectFile("audio_cache.dat");
                cacheService.mergeAndDelete("Audio629447_cache.dat");
                cacheSyncTask = new PlaylistCacheSyncTask();
                cacheSyncTask.activity = Audio629447.this;
                cacheSyncTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                cacheSession = null;
            }
        };

        // Each tick flips the current-time view between visible and invisible.
        blinker = new BlinkTimer(
                new Runnable() {
                    @Override
                    public void run() {
                        if (currentTimeView != null) {
                            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                            blinkVisible = !blinkVisible;
                        }
                    }
                });

        // Updates the bar and time label from the service and reposts itself every 1000 ms while
        // playing; after a pause or stop the loop ends until updateSeekBarAndControls starts it
        // again.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (service == null) {
                    return;
                }
                if (seekBar != null) {
                    int curTime = service.getPosition();
                    if (curTime != -1) {
                        seekBar.setProgress(curTime);
                        setCurrentTime(TimeFormat.format(curTime));
                    } else {
                        seekBar.setProgress(curTime);
                        setCurrentTime("0:00");
                    }

                    if (service.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        };
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void inlinePlaylistSwap(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; a service holding no playlist
        // simply receives the new one.
        if (service != null && newPlaylist != null) {
            Playlist sPlaylist = service.getPlaylist();
            if (sPlaylist != null) {
                Playlist.prepare();
                // When the service already holds an equal playlist the index search is skipped;
                // when it holds a different list altogether, nothing is handed over.
                if (!sPlaylist.isEqualTo(playlist)) {
                    if (!sPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The kept index is the service's current index if it still points at the
                    // service's current item; otherwise the current item is searched in the new
                    // list, first as an item and then by URL. For example, if it moved from row 4
                    // to row 7, indexOf gives 7 and row 7 becomes current.
                    int index = sPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(sPlaylist.getItem(index), service.getCurrentItem())) {
                        AudioItem current = service.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state before it replaces the
                // service's playlist.
                newPlaylist.playbackState = service.getPlaybackState();
            }
            service.setPlaylist(newPlaylist);
            service.startIndex = 0;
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
            if ("com.solretia.son.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.solretia.son.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's answers: NOT_LOADED starts an expansion, EXPANDED and LOADED
     * both install the manager's list with the saved modes and hand it to the service, and an
     * ERROR with status ERROR_EXPANDING ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.solretia.son.Audio629447.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if ("com.solretia.son.Audio629447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else if ("com.solretia.son.Audio629447.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // Computed before the playlist field is replaced, so it compares the service
                    // with the old local list; a service with no playlist counts as the same.
                    boolean samePlaylist = service != null &&
                            (service.getPlaylist() == null || service.getPlaylist()
                                    .isSamePlaylist(playlist));
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    // The manager's static holder returns the list it built; null leaves the
                    // current list in place.
                    Playlist sPlaylist = Audio629447_PlaylistManager.getCurrentPlaylist();
                    if (sPlaylist != null) {
                        playlist = sPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        inlinePlaylistSwap(playlist);
                        refreshPlaylistAdapter();
                        updateShuffleIndicator(getShuffleMode());
                        updateRepeatIndicator(getRepeatMode());

                        if (samePlaylist) {
                            service.setPlaylist(playlist);
                            service.startIndex = 0;
                        }
                    }

                    // Progress ends on EXPANDED even when the holder was empty.
                    stopRefreshAnimation();
                } else if ("com.solretia.son.Audio629447.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                } else if ("com.solretia.son.Audio629447.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String s = intent.getStringExtra("com.solretia.son.PlaylistManager.extra.STATUS");
                    if (s != null) {
                        // The status extra holds a PlaylistStatus name; valueOf throws for any
                        // other string.
                        PlaylistStatus status = PlaylistStatus.valueOf(s);
                        switch (status) {
                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
                                break;
                            default:
                                break;
                        }
                    }
                }

            } else {
                // LOADED does what EXPANDED does, then saves the list with the modes just applied,
                // syncs the controls and starts the blink if the service is paused on it.
                boolean samePlaylist = service != null &&
                        (service.getPlaylist() == null || service.getPlaylist()
                                .isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist sPlaylist = Audio629447_PlaylistManager.getCurrentPlaylist();
                if (sPlaylist != null) {
                    playlist = sPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    inlinePlaylistSwap(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (samePlaylist) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }

                    updateSeekBarAndControls();

                    if (service != null) {
                        if (isPlayingCurrentPlaylist()) {
                            AudioService.PlaybackState state = service.getPlaybackState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from player broadcasts; each broadcast is ignored while the service
     * holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            RecyclerView.Adapter adapter;
            if ("com.solretia.son.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.solretia.son.extra.STATE");
                intent.getIntExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
                // The state extra is a PlaybackState name; valueOf throws if it is missing or not
                // a constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
                switch (state) {
                    case Paused:
                        // Paused keeps the position on screen and starts the blink instead of
                        // clearing it.
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        updateSeekBarAndControls();
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                    // Preparing already shows the pause button and a zero position while the track
                    // loads.
                    case Preparing:
                        if (service != null) {
                            setTrackTitle(service.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // On Stopped the title is emptied, unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Each state change redraws the list so the rows follow the player.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.solretia.son.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The extra defaults to 0 when absent.
                    int seekPos = intent.getIntExtra("com.solretia.son.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormat.format(seekPos));
                }
            } else if ("com.solretia.son.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track; while the player is stopped any other text is shown
                // as empty, unless the title already says no_track.
                String s = intent.getStringExtra("com.solretia.son.extra.NOW_PLAYING_TEXT");
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                } else {
                    if (service != null && service.getPlaybackState() == AudioService.PlaybackState.Stopped) {

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            s = "";
                        }
                    }
                }

                setTrackTitle(s);
            } else if ("com.solretia.son.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.solretia.son.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title unchanged.
                String s = intent.getStringExtra("com.solretia.son.extra.ERROR_MESSAGE");
                if (s != null) {
                    setTrackTitle(s);
                }
            }

        }
    }

    /**
     * Builds share text for one item: the title plus, in parentheses, whichever of album, artist
     * and year are present, comma-separated, then the URL after a space. For example "Song" with
     * album "A" and year "1999" gives "Song (A, 1999)". Without a title the URI alone is used. The
     * result is wrapped in the listening_to string even when empty.
     */
    private String buildNowPlayingText(AudioItem cp) {

        String baseTitle = "";
        if (cp != null) {
            String title = cp.title;
            if (title != null && title.length() > 0) {
                String album = cp.album;
                String author = cp.artist;
                String year = cp.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasAuthor = author != null && author.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasAuthor || hasYear) {
                    baseTitle = title + " (";
                    if (hasAlbum) {
                        if (hasAuthor) {
                            baseTitle += album + ", " + author;
                            if (hasYear) {
                                baseTitle += ", " + year;
                            }
                        } else {
                            baseTitle += album;
                            if (hasYear) {
                                baseTitle += ", " + year;
                            }
                        }
                    } else {
                        if (hasAuthor) {
                            baseTitle += author;
                            if (hasYear) {
                                baseTitle += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                baseTitle += year;
                            }
                        }
                    }
                    baseTitle += ")";
                } else {
                    baseTitle = title;
                }

                if (cp.hasUrl()) {
                    baseTitle = (baseTitle.length() > 0 ? baseTitle + " " : baseTitle) +
                            cp.uri;
                }
            } else {
                String s = cp.uri;
                if (s != null && s.length() > 0) {
                    baseTitle = cp.uri;
                }
            }
        }

        return getString(R.string.listening_to, baseTitle);
    }
}
