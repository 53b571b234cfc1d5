/*
 * Shows a playlist of audio tracks with player controls and a track info dialog, handing playback
 * to a bound AudioService and downloads to a bound AudioCacheService. The list is either built at
 * once from resource arrays or loaded and expanded by the Audio629457_PlaylistManager service,
 * whose replies arrive as local broadcasts and are reconciled with the list the audio service
 * holds. Player state returns through broadcasts and a one-second seek bar poll, and most control
 * updates first check that the service plays this activity's list. Shuffle and repeat modes
 * persist in preferences and are applied to both lists. Binding and receiver registration happen
 * in onStart and are undone in onStop.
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
import android.graphics.drawable.Drawable;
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

public class Audio629457 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Name of the preferences file holding the PLAYLIST_MODE and REPEAT_MODE entries written by
     * setShuffleMode and setRepeatMode. The list scroll position and player state go to the
     * per-activity file returned by getPreferences instead, so the two sets of keys never share a
     * file.
     */
    private static final String PREFS_NAME = "com.solretia.son.AudioActivity";

    /**
     * Appended by getEventKey to the lowercased word "Audio", which gives the key "audio_event".
     */
    private static final String EVENT_KEY_SUFFIX = "_event";

    /**
     * Request code for the system write-settings screen opened from
     * requestWriteSettingsPermission; onActivityResult acts only on this code and still passes
     * every result on to the superclass.
     */
    private static final int RequestCode_WriteSettings = 50;

    // Dialog ids
    private static final int TRACK_INFO = 2;
    /**
     * Showing this dialog is what starts the metadata lookup: onPrepareDialog reads trackInfoItem
     * and launches a task, and the task's callback removes this dialog and shows TRACK_INFO in its
     * place.
     */
    private static final int TRACK_INFO_PROGRESS = 3;

    // Context menu groups, also used as permission request codes for the sound types
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 3;
    /**
     * Used only as a menu group: sharing builds a send intent in onContextItemSelected and needs
     * no permission, so setItemAsSound has no case for it.
     */
    private static final int SOUND_TYPE_SHARE = 4;
    /**
     * Added by onCreateItemContextMenu only when the item at the position is non-null; choosing it
     * stores that item in trackInfoItem and shows TRACK_INFO_PROGRESS.
     */
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_PLAY_MANAGED = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_STOP_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_NOW = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_CLEAR = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    // Ringtone types passed to SetRingtoneService
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    /**
     * These values differ from the SOUND_TYPE_ constants: alarm is 4 here but 3 there.
     * setItemAsSound and onRequestPermissionsResult translate between the two sets, and
     * getSoundTypeName throws for any value other than 1, 2 or 4.
     */
    private static final int RINGTONE_TYPE_ALARM = 4;

    private static boolean defaultEnabled = true;

    /**
     * Static, so all instances of this activity share one object; isParentReachable asks it with
     * the activity and the string "material".
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

    /**
     * Last toolbar color other than -1 passed to onToolbarSwatchReady; it paints the background of
     * the music controls layout.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. It is saved as
     * StatusText, restored in onCreate, and compared with the no_track string to decide whether
     * the title may be replaced or blanked.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and set to null in onDestroy;
     * onServiceDisconnected leaves it as it is. bindService completes asynchronously after
     * onStart, so callers check it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean audioCacheBound;
    /**
     * Null until the cache connection is made. Download, delete and play-managed then fall back to
     * starting AudioCacheService with an intent, while stop-download and resetting an item's
     * stored value need this bound object.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created and started each time the cache service connects, and cancelled and set to null in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog for TRACK_INFO.
     * onPrepareDialog fills its sections and onSaveInstanceState reads its scroll offset, and both
     * skip that work while it is null.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is saved only while the dialog is
     * showing, reset to 0 for each new lookup result, and reapplied by a scrollTo posted from
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog. Each is filled by a lookup callback or by
     * fillShoutcastTrackInfo, saved and restored with the instance state, and an empty or null
     * value hides the matching heading, line and text in onPrepareDialog; an empty title shows
     * track_has_no_title instead.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. A non-null value is saved as GettingTrackInfo, and on
     * recreation it makes onCreate reload the playlist file with a maximum age of 0. Completion,
     * failure and cancel reset it to null.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task; cancelling the progress dialog and onDestroy both cancel it with
     * interruption allowed and drop the reference.
     */
    TrackInfoTask metadataTask;
    /**
     * Url of the last live stream whose status page was no readable one. isNewTrackUrl then skips
     * a second lookup for that url.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable finds entries in the track arrays that need expanding. It
     * chooses loading over building in onCreate, onStop and onRestart act only when it is true,
     * and it is kept in the saved state.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item of the options menu, or null before the menu exists and whenever
     * needRefreshAction is false; showRefreshAction and hideRefreshAction expand or collapse its
     * action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a showRefreshAction request made before refreshMenuItem existed; onCreateOptionsMenu
     * replays it, and it survives recreation through the saved state.
     */
    private boolean startProgressPending;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it is set for expandable playlists and
     * restored from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should be on screen: set before showDialog(TRACK_INFO) and
     * cleared by its OK button or by cancelling. onPrepareDialog fills views only when it is true,
     * and a saved true value makes onCreate reload at once.
     */
    boolean showingTrackInfo;
    /**
     * The list this activity shows. It may be replaced by the service's own object in
     * onServiceConnected, or by the loaded or expanded list from the playlist manager, and the
     * adapter is pointed at the new object each time.
     */
    private Playlist playlist;
    private ServiceHolder serviceHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fills it from AppColors.getDefault; it is then passed to AppColors.getName
     * for the text used when a share has nothing else to say.
     */
    int themeTextColorSeed = -1;
    /**
     * Sound type and list position of a set-as-sound request waiting on a permission dialog, a
     * system permission request or the write-settings screen. -1 means none, and each outcome of
     * those prompts resets both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;

    private PlayerType streamingMode = PlayerType.STREAM;

    /**
     * Created on first use by showToast and then reused, each new message only replacing its text.
     */
    private Toast toast = null;

    /**
     * playbackColor tints the active controls and an indicator whose mode is on; indicatorColor
     * tints an indicator whose mode is off. applyThemeColors recalculates both from the theme or a
     * swatch.
     */
    private int playbackColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;

    /**
     * bindRequested is set as soon as a bind is asked for, so onStart does not bind again while
     * the connection is still pending; onStop unbinds both connections when either flag is set and
     * then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Each flag decides both whether onCreateItemContextMenu adds the entry and whether
     * onContextItemSelected acts on it.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean shareActionEnabled = true;

    /**
     * Visibility for the next blink tick; each tick applies it to the current time label and then
     * inverts it.
     */
    private boolean blinkOn = false;

    /**
     * Created while the activity is constructed, so it posts to the main thread; lookup callbacks
     * use it to touch dialogs and fields whatever thread they run on.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track position from the launching intent's AutoPlayTrack extra, read only on a fresh start;
     * -1 means none. onServiceConnected or refreshPlaylistView consumes it once and resets it to
     * -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * When the audio service connects, the controls are refreshed, the time label blinks if this
     * list is paused, the activity's list and the service's are reconciled, a pending autoplay
     * runs, and the two indicators are updated last.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries the service through serviceRef; the null checks below cover a
            // reference that yields no service.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            updateSeekBarAndControls();
            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    startTimeBlinking();
                }
            }
            // A service holding no list, or an empty one, receives this activity's list with start
            // index 0 and autoplay off.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // When both describe the same playlist, the activity adopts the service's
                    // object, and points the adapter at it, so the current index and playback
                    // state shown are the service's. A service holding a different playlist is
                    // left untouched.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) { adapter.setPlaylist(servicePlaylist); }
                    }
                }
                // An index from the launching intent wins over autoPlayPending; both are cleared
                // after use so a later reconnect does not start the track again.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Modes come from preferences first, so the indicators show the stored modes even when
            // an adopted list carries others.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) { serviceBound = false; }
    };
    /**
     * On connect the cache service is switched to the shared file audio_cache.dat, the entries of
     * this activity's own file are merged in, and a fresh CacheSyncTask starts after both calls. A
     * disconnect clears audioCacheBound and serviceHolder but keeps audioCacheService.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio629457_cache.dat");
            // owner must be set before execute, since doInBackground reads the activity's list and
            // services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio629457.this;
            cacheSyncTask.execute();
        }
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            audioCacheBound = false;
            serviceHolder = null;
        }
    };

    // Toggles the current time label while playback is paused
    private BlinkTimer refreshBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Ticks that come before the time label has been looked up do nothing, and blinkOn
            // stays as it is.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the service once a second while it plays: it shows the position and posts itself again
     * only while isPlaying is true, so a pause ends the polling until updateSeekBarAndControls
     * posts it anew.
     */
    private Runnable seekBarUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int current = audioService.getPosition();
                    // A position of -1 is treated as none, and the label then reads 0:00.
                    if (current != -1)
                    {
                        seekBar.setProgress(current);
                        setCurrentTimeText(TimeFormat.format(current));
                    }
                    else
                    {
                        seekBar.setProgress(current);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item. Example: title "Song", artist "Band", year "1999" and no
     * album give "Song (Band, 1999)"; with hasUrl() true the url follows after one space. An
     * untitled item falls back to its url. A null item gives the listening_to text around an empty
     * title.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying;
        String title = "";

        if (item != null)
        {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear)
                {
                    // More examples: no artist, album "LP" and year "2001" give "Song (LP, 2001)";
                    // a year alone gives "Song (2001)"; with none of the three the title stays
                    // "Song".
                    String details = itemTitle + " (";
                    if (hasArtist)
                    {
                        details += artist;
                        if (hasAlbum)
                        {
                            details += ", " + album;
                        }
                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        details += album;
                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (hasYear) { details += year; }
                    itemTitle = details + ")";
                }
                // itemTitle is non-empty on this path, so the url follows it after exactly one
                // space.
                if (item.hasUrl())
                {
                    title = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri;
                }
                else
                {
                    title = itemTitle;
                }
            }
            else
            {
                // Without a title the url alone is used; with neither, title stays empty.
                String url = item.uri;
                if (url != null && url.length() > 0) { title = item.uri; }
            }
        }
        nowPlaying = getString(R.string.listening_to, title);
        return nowPlaying;
    }
    /**
     * Stores the request in the pending fields first, because the rationale dialog, the system
     * request and onRequestPermissionsResult all read it from there. With storage write access
     * already granted it acts at once and clears the pending fields; otherwise it asks, showing a
     * rationale dialog first when the platform says one is due.
     */
    private void setItemAsSound(int type, int index)
    {
        final String permission;
        pendingRequestType = type;
        pendingItemIndex = index;
        permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored sound type, 1 to 3, which
                                // onRequestPermissionsResult maps to a ringtone type.
                                ActivityCompat.requestPermissions(Audio629457.this, new String[]
                                    {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            // The negative button and any other button value drop the pending
                            // request, as does cancelling the dialog.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                        }
                        return;
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{permission}, type);
            }
        }
        else
        {
            // Translates sound type to ringtone type, e.g. SOUND_TYPE_ALARM 3 becomes
            // RINGTONE_TYPE_ALARM 4. Any other type, such as SOUND_TYPE_SHARE, matches no case and
            // only clears the pending fields.
            switch (type)
            {
                case SOUND_TYPE_RINGTONE:
                    setItemAsRingtone(index, RINGTONE_TYPE_RINGTONE);
                    break;
                case SOUND_TYPE_NOTIFICATION:
                    setItemAsRingtone(index, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case SOUND_TYPE_ALARM:
                    setItemAsRingtone(index, RINGTONE_TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }
    /**
     * Asks the playlist manager service to load Audio629457_playlist.json, passing the given
     * maximum age. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and the latter leads to expandPlaylist. Callers pass 24 * 60 * 60 *
     * 1000 = 86,400,000 ms, or 0 when track info must be restored.
     */
    private void loadPlaylistFile(long maxAgeMillis)
    {
        Intent intent;

        intent = new Intent("com.solretia.son.Audio629457.PlaylistManager.action.LOAD", null, this, Audio629457_PlaylistManager.class);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", "Audio629457_playlist.json");
        intent.putExtra("com.solretia.son.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    /**
     * Fills the info fields for a live stream. A non-empty status object adds a second title block
     * and five status lines; otherwise only the item title is used. Artist, album and year are
     * blanked on both paths, so onPrepareDialog hides those sections.
     */
    private void fillShoutcastTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcast;
        // Compared by identity with ShoutcastInfo.empty(), the value passed when a url's earlier
        // lookup failed.
        if (info != null && info != ShoutcastInfo.empty())
        {
            String separator = System.getProperty("line.separator");
            // Example: item title "Radio" and song title "Tune" give "Radio", two line separators,
            // then "Tune"; an empty song title keeps just "Radio".
            trackInfoTitle = info.getSongTitle().length() > 0
                ? item.title + separator + separator + info.getSongTitle() : item.title;
            // Five lines joined by the system line separator: online or offline (a non-zero status
            // counts as online), current with unique listeners, peak listeners, maximum listeners
            // and bitrate.
            shoutcast = new StringBuilder()
                .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                .append(separator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                .append(separator)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                .append(separator)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                .append(separator)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    /**
     * Called by the live stream lookup's callback. The task and item are cleared at once, so a
     * state save no longer records a running lookup, and the dialog work is posted to handler so
     * it runs on the main thread whatever thread called.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed before the info dialog is shown, and the
                    // scroll offset is reset so the new info starts at the top.
                    removeDialog(TRACK_INFO_PROGRESS);
                    fillShoutcastTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO);
                    isNewTrackUrl(item.uri);
                }
            });
        }
    }
    // Ends a lookup: the task and item are cleared, so onSaveInstanceState no longer saves a
    // lookup in progress.
    void resetTrackInfo()
    {
        metadataTask = null;
        trackInfoItem = null;
    }
    // Runs after the fields are set: a new info dialog starts at the top.
    void updateTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }
    // Runs before the info dialog is shown. onPrepareDialog fills every view of it, so nothing is
    // left to do here.
    void prepareTrackInfoDialog()
    {
    }
    /**
     * Sequential mode sets the shuffle icon and indicatorColor; shuffle mode keeps the current
     * icon and uses playbackColor; any other value sets the icon and indicatorColor itself and
     * returns before the shared tint at the end.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = playbackColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Applies the mode to this activity's list, shuffling it for SHUFFLE, then to the service's
     * list, then updates the indicator, stores the mode and shows the message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        Playlist list;
        list = playlist;

        if (list != null)
        {
            list.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) { list.shuffle(); }
        }
        // Reused for the service's list; without a service it stays null and that step is skipped.
        list = null;

        if (audioService != null) { list = audioService.getPlaylist(); }

        if (list != null)
        {
            list.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean matchesSource = false;
                if (playlist != null)
                {
                    matchesSource = list.hasSameOrder(playlist);
                }
                // The service's list is shuffled only when hasSameOrder with the activity's list
                // returns false, or when the activity has no list at all.
                if (matchesSource == false) { list.shuffle(); }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences;
        preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor;

            editor = preferences.edit();
            if (editor != null)
            {
                // Stored as the enum name, which loadShuffleMode turns back with valueOf; commit
                // writes synchronously before the toast is shown.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu selections pass null, so only the indicator taps show a toast.
        if (message != null && message.length() > 0) { showToast(message); }
    }
    /**
     * OFF sets the repeat icon in indicatorColor, ONE_TRACK the repeat-one icon in playbackColor,
     * ALL_TRACKS the repeat icon with playbackColor as the final tint; any other value sets the
     * repeat icon and indicatorColor and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        final int color;
        final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (mode)
            {
                case OFF:
                {
                    Drawable drawable;

                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    color = indicatorColor;
                    break;
                }
                case ONE_TRACK:
                {
                    Drawable drawable;

                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    color = playbackColor;
                    break;
                }
                case ALL_TRACKS:
                {
                    Drawable drawable;

                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = playbackColor;
                    break;
                }
                default:
                {
                    Drawable drawable;

                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Applies the mode to the service and to this activity's list, each when present, then updates
     * the indicator and stores the enum name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) { audioService.setRepeatMode(mode); }
        if (playlist != null) { playlist.repeatMode = mode; }
        updateRepeatIndicator(mode);
        SharedPreferences preferences;
        preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor;

            editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) { showToast(message); }
    }
    /**
     * OK and Cancel share buttonListener, which tells them apart by its which argument; cancelling
     * the dialog calls cancelListener instead. Both callers reset the pending request on every
     * negative path.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener)
        .setOnCancelListener(cancelListener).create().show();
    }
    /**
     * A true argument counts only when the service plays this activity's list; exactly one of play
     * and pause is made visible. Each button is looked up once and then cached in its field.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        if (playing && isPlayingThisPlaylist()) { playing = true; }
        else { playing = false; }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service gives for it. CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getItemPath(fileName)).exists();
    }
    // True when the url differs from the last stream whose status page could not be read
    private boolean isNewTrackUrl(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }
    /**
     * Stores the request and asks whether to open the system screen for modifying settings. This
     * path runs only when canWriteSettings is false, which happens only on API 23 and later, where
     * that screen exists; the answer comes back in onActivityResult.
     */
    private void requestWriteSettingsPermission(final int type, final int index)
    {
        pendingRequestType = type;
        pendingItemIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Uri packageUri;
                Intent intent;

                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the screen open on this app's own switch.
                        packageUri = Uri.parse("package:com.solretia.son");
                        intent.setData(packageUri);
                        startActivityForResult(intent, RequestCode_WriteSettings);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                }
                return;
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        });
    }
    // Hands the freshly loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Without a service or a new list nothing happens; a service holding no list receives the
        // new one directly.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service already holds a list equal to the one shown before, no index is
                // carried over; only the playback state is copied below.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // A service playing a different playlist keeps it: the method returns without
                    // handing the new list over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is kept when it still points at the item the service is
                    // playing. Otherwise the playing item is searched in the new list, by item and
                    // then by url; e.g. with index -1 and the playing url found at 5, the new
                    // list's index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUrl(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index not valid in the new list, such as -1 after a failed search, leaves
                    // its current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Reached whenever the service had a list, the equal-list case included, so the
                // new list starts with the service's playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // startIndex is reset to 0 each time the service receives a list here.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    private void showToast(String text)
    {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }
    /**
     * Sets playbackColor from a swatch, or when given -1 from the active color of the toolbar
     * theme; if that theme attribute resolves to 0, playbackColor keeps its previous value.
     * indicatorColor is the theme's inactive color derived from playbackColor, or playbackColor
     * itself without a theme. Both then tint whichever controls and indicators exist.
     */
    private void applyThemeColors(int swatchColor)
    {
        int theme;

        if (swatchColor == -1)
        {
            theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                swatchColor = ThemeUtils.getActiveColor(ThemeUtils.resolveStyle(this, theme));
                playbackColor = swatchColor;
            }
        }
        else
        {
            playbackColor = swatchColor;
        }
        indicatorColor = playbackColor;
        theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveStyle(this, theme), playbackColor);
        }
        ImageView button;
        button = (ImageView)findViewById(R.id.play);
        if (button != null)
        {
            button.setColorFilter(playbackColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if (button != null)
        {
            button.setColorFilter(playbackColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(playbackColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(playbackColor);
        }
        button = (ImageView)findViewById(R.id.prev);
        if (button != null)
        {
            button.setColorFilter(playbackColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.next);
        if (button != null)
        {
            button.setColorFilter(playbackColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(playbackColor);
        }
    }
    /**
     * Checks in order: external storage mounted, a playlist, an item at the position, not a live
     * stream, and telephony for the ringtone type; each failure shows a long toast. On success
     * SetRingtoneService is started with the item, the list's folder and the ringtone type.
     */
    private void setItemAsRingtone(int index, int type)
    {
        Playlist list;
        AudioItem item;
        Intent intent;

        if (isExternalStorageMounted())
        {
            list = playlist;
            if (list != null)
            {
                item = null;
                if (list.isValidIndex(index))
                {
                    item = list.getItem(index);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // getSoundTypeName turns the ringtone type into the name shown in the
                        // message; it throws for types other than 1, 2 and 4.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if ((!hasTelephony()) && type == RINGTONE_TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.solretia.son.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.solretia.son.SetRingtoneService.AUDIO_FOLDER", list.folder);
                            intent.putExtra("com.solretia.son.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null) { totalTimeView = (TextView)findViewById(R.id.time_total); }
        if (totalTimeView != null) { totalTimeView.setText(time); }
    }
    /**
     * Marks the index current in this list, takes the item from the adapter, then hands the list
     * to the service without autoplay and starts the play action with the index. Nothing is sent
     * when the adapter has no item there or no service object exists yet.
     */
    private void playTrackAt(int index)
    {
        AudioItem item;

        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter;
        adapter = (PlaylistAdapter)recyclerView.getAdapter();
        item = null;
        if (adapter != null)
        {
            item = (AudioItem)adapter.getItem(index);
        }
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.solretia.son.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached view makes updateSeekBarAndControls treat the title as stale
                // and fetch the new track's now-playing text.
                trackTitleView = null;
                // When not bound yet, the same intent binds the service; otherwise the controls
                // are refreshed at once.
                if (serviceBound == false)
                {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBarAndControls();
                }
            }
        }
    }
    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null) { currentTimeView = (TextView)findViewById(R.id.time_current); }
        if (currentTimeView != null) { currentTimeView.setText(time); }
    }
    /**
     * Returns "audio_event": the lowercased word "audio" followed by EVENT_KEY_SUFFIX.
     */
    private static String getEventKey()
    {
        String key;

        key = "Audio".toLowerCase();
        key = key + EVENT_KEY_SUFFIX;

        return key;
    }
    /**
     * Maps a ringtone type, 1, 2 or 4, to its display name; a sound type such as SOUND_TYPE_ALARM
     * (3) throws IllegalArgumentException, so callers must translate first.
     */
    private String getSoundTypeName(int type)
    {
        String name = "";
        switch (type)
        {
            case RINGTONE_TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RINGTONE_TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return name;
    }
    /**
     * statusText is updated even when the view is absent, so the saved state and later comparisons
     * see the latest text.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null) { trackTitleView = (TextView)findViewById(R.id.track_title); }
        if (trackTitleView != null) { trackTitleView.setText(title); }
    }
    /**
     * Publishes a playlist skeleton with this activity's key, owner class and current modes in the
     * manager's shared slot, then asks the manager service to expand the four resource arrays into
     * it and save the result to the playlist file. The reply is a PLAYLIST_EXPANDED or ERROR
     * broadcast, and the refresh progress shown here stays up until PlaylistManagerReceiver hides
     * it.
     */
    private void expandPlaylist()
    {
        Intent intent;

        intent = new Intent("com.solretia.son.Audio629457.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio629457_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio629457/playlist_1075169_794668_629457";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The slot is filled before startService, the same order savePlaylist uses.
        Audio629457_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.solretia.son.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629457_track_files);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629457_track_titles);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629457_track_descriptions);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629457_track_types);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", "Audio629457_playlist.json");
        intent.putExtra("com.solretia.son.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }
    /**
     * Creates the adapter on the first call and afterwards only swaps its list, then restores the
     * saved scroll position. With a service and a list it may start an autoplay: the requested
     * track plays only when the service is stopped, or paused on another playlist.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) { return; }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                this, playlist, R.layout.audio_list_row_audio629457));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) { adapter.setPlaylist(playlist); }
        }
        restoreListScroll();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean playingCorrectList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: launched with AutoPlayTrack 2 while the service is paused on this same
                // playlist, nothing starts and the index is still cleared, so the pause is kept.
                if (audioService.isStopped() || (audioService.isPaused() && (!playingCorrectList)))
                {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else
            {
                // Without an autoplay index or the pending flag the method ends here.
                if (!autoPlayPending) { return; }
                boolean playingCorrectList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!playingCorrectList)))
                {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }
    private SharedPreferences getAudioPreferences()
    {
        SharedPreferences settings;
        settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings;
    }
    /**
     * The stored preference wins. loadRepeatMode gives null only when no preferences object is
     * returned, because its lookup has a default; only then do the list, the service and OFF serve
     * as fallbacks, in that order.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null)
        {
            if (playlist != null) { mode = playlist.repeatMode; }
            else if (audioService != null) { mode = audioService.getRepeatMode(); }
            else { mode = Playlist.RepeatMode.OFF; }
        }
        return mode;
    }
    /**
     * Same order as getRepeatMode: stored value, then list, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null)
        {
            if (playlist != null) { mode = playlist.shuffleMode; }
            else if (audioService != null) { mode = audioService.getShuffleMode(); }
            else { mode = Playlist.ShuffleMode.SEQUENTIAL; }
        }
        return mode;
    }
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences settings;
        Playlist.RepeatMode mode = null;
        String modeName;

        settings = getAudioPreferences();
        if (settings != null)
        {
            modeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // A missing key gives OFF through the default; a stored name matching no constant
            // makes valueOf throw IllegalArgumentException.
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }
    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences settings;
        Playlist.ShuffleMode mode = null;
        String modeName;

        settings = getAudioPreferences();
        if (settings != null)
        {
            modeName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }
    /**
     * Scrolls to the first position stored by saveListState in the activity's own preferences, or
     * to 0 when none was stored.
     */
    private void restoreListScroll()
    {
        SharedPreferences settings;

        settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            final int listIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    /**
     * Saves the first completely visible position, 0 when there is none, and with a list its
     * playback state name and current index, to the activity's own preferences. Nothing is saved
     * before layoutManager exists.
     */
    private void saveListState()
    {
        int firstIndex;

        firstIndex = 0;
        if (layoutManager != null)
        {
            firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION) { firstIndex = 0; }

            SharedPreferences settings;

            settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor;

                editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }
    /**
     * False when either the service or the list is absent; otherwise isSamePlaylist decides.
     * Control updates, the seek listener and AudioServiceReceiver are all gated on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean playingThisPlaylist = false;
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            playingThisPlaylist = playlist.isSamePlaylist(servicePlaylist);
        }
        return playingThisPlaylist;
    }
    /**
     * Before API 23 there is no separate write-settings grant, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { granted = Settings.System.canWrite(this); }
        return granted;
    }
    /**
     * No TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means none. The
     * ringtone menu entry and ringtone requests depend on it.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    private void startTimeBlinking()
    {
        if (refreshBlinker != null)
        {
            refreshBlinker.start();
        }
    }
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * Expanding the refresh item's action view shows the progress; the pending flag is cleared
     * once it is applied.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        }
        else
        {
            // Applied once the options menu has been created
            startProgressPending = true;
        }
    }
    /**
     * Clears the pending flag even without a menu, so a later onCreateOptionsMenu does not show
     * progress.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }
    /**
     * Looks the seek bar up again on each call. With no service, or one playing another list,
     * everything resets to 0:00, the title to no_track, blinking stops and the rows redraw.
     * Otherwise the bar is enabled, sized to the duration, moved to the position and given a seek
     * listener; polling starts while playing, and the buttons follow the service.
     */
    private void updateSeekBarAndControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService == null) || (!isPlayingThisPlaylist()))
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
            else
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was not cached, or the current text
                    // is null or no_track; e.g. after playTrackAt clears trackTitleView, the new
                    // track's text is fetched here.
                    if (trackTitleView == null || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int current = audioService.getPosition();
                    if (current != -1)
                    {
                        seekBar.setProgress(current);
                        setCurrentTimeText(TimeFormat.format(current));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 is treated as unknown and shown as 0:00.
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormat.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    // Each call made while playing posts another update; the updater stops posting
                    // itself once isPlaying turns false.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            // A drag seeks only while this list is playing, but the label follows
                            // the thumb either way.
                            if (isPlayingThisPlaylist()) { audioService.seekTo(progress); }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
    /**
     * Publishes the current list in the manager's shared slot and asks the manager service to
     * write it to the playlist file; the PLAYLIST_SAVED reply triggers nothing in
     * PlaylistManagerReceiver.
     */
    private void savePlaylist()
    {
        Intent intent;

        intent = new Intent("com.solretia.son.Audio629457.PlaylistManager.action.SAVE", null, this, Audio629457_PlaylistManager.class);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", "Audio629457_playlist.json");
        Audio629457_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }
    /**
     * Needs the time label to have been looked up; the label is made visible after stopping so it
     * is not left hidden mid-blink.
     */
    private void stopTimeBlinking()
    {
        if (refreshBlinker != null && currentTimeView != null)
        {
            refreshBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void onItemClick(int itemIndex)
    {
        // A negative index, such as NO_POSITION, is ignored.
        if (itemIndex < 0) { return; }
        playTrackAt(itemIndex);
        getEventKey();
        getActivityTitleForAnalytics();
    }
    /**
     * Builds the per-track menu with the list position as each entry's id and the action as its
     * group, which onContextItemSelected reads back. An invalid position gets no entries, and the
     * ringtone entry also requires telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        AudioItem item;
        Playlist list;
        list = playlist;
        if (list != null && list.isValidIndex(position))
        {
            item = list.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled)
            {
                if (hasTelephony())
                {
                    menu.add(SOUND_TYPE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled)
            {
                menu.add(SOUND_TYPE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(SOUND_TYPE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(SOUND_TYPE_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio629457_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean isParentReachable()
    {
        return parentReachability.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    /**
     * On return from the write-settings screen, a granted setting replays the pending request
     * through setItemAsSound, which next checks storage permission; a refusal drops the request.
     * Every result then reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == RequestCode_WriteSettings)
        {
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingItemIndex != -1)
                {
                    setItemAsSound(pendingRequestType, pendingItemIndex);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() { super.onBackPressed(); }
    /**
     * Handles the control buttons and the two indicators. Play, pause and stop send actions to the
     * service; previous and next go to the service only when it plays this list, and otherwise
     * just move the selection in this list and redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        AudioService service;
        Intent intent;

        if (view != null)
        {
            switch (view.getId())
            {
                // Play hands the list to the service and starts at the list's current index, or 0
                // without a list, with player type 0.
                case R.id.play:
                    service = audioService;
                    if (service != null)
                    {
                        int position;

                        service.setPlaylist(playlist);
                        service.startIndex = 0;

                        intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                        position = 0;
                        if (playlist != null) { position = playlist.getCurrentIndex(); }
                        intent.putExtra("com.solretia.son.extra.TRACK_INDEX", position);
                        intent.putExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    service = audioService;
                    if (service != null)
                    {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    service = audioService;
                    if (service != null)
                    {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When another list plays, the previous track is only selected here and
                    // nothing is sent to the service.
                    if (isPlayingThisPlaylist())
                    {
                        intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) { adapter.notifyDataSetChanged(); }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist())
                    {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) { adapter.notifyDataSetChanged(); }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE, reading the current mode from
                // preferences first.
                case R.id.indicator_shuffle:
                {
                    Playlist.ShuffleMode mode;
                    mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;
                case R.id.indicator_repeat:
                {
                    final Playlist.RepeatMode mode;
                    mode = getRepeatMode();
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                    // step.
                    switch (mode)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                }
                break;
            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Each known group returns true whether or not it acted; unknown groups are left to the
        // superclass.
        boolean handled;
        boolean playingCorrectList;
        AudioItem audioItem;
        Intent intent;

        // The item id is the list position set in onCreateItemContextMenu. NO_POSITION goes
        // straight to the superclass.
        final int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION)
        {
            handled = true;
            switch (item.getGroupId())
            {
                case SOUND_TYPE_RINGTONE:
                    if (ringtoneMenuEnabled)
                    {
                        // Write-settings access is checked first, and setItemAsSound then checks
                        // storage permission, so one request may pass through two prompts.
                        if (canWriteSettings())
                        {
                            setItemAsSound(SOUND_TYPE_RINGTONE, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(SOUND_TYPE_RINGTONE, position);
                        }
                    }
                    break;
                case SOUND_TYPE_NOTIFICATION:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setItemAsSound(SOUND_TYPE_NOTIFICATION, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(SOUND_TYPE_NOTIFICATION, position);
                        }
                    }
                    break;
                case SOUND_TYPE_ALARM:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setItemAsSound(SOUND_TYPE_ALARM, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(SOUND_TYPE_ALARM, position);
                        }
                    }
                    break;
                // The share text comes from buildNowPlayingText for the item at the position; no
                // list or no item shows an error toast and sends no intent.
                case SOUND_TYPE_SHARE:
                    if (shareMenuEnabled)
                    {
                        Playlist list = playlist;
                        intent = null;
                        String nowPlaying;
                        if (list != null)
                        {
                            audioItem = list.getItem(position);
                            if (audioItem != null)
                            {
                                nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0)
                                {
                                    nowPlaying = getString(R.string.listening_to, AppColors.getName(this, themeTextColorSeed));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // The item is stored before showDialog so onPrepareDialog finds it and
                            // starts the lookup.
                            trackInfoItem = audioItem;
                            showDialog(TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_PLAY:
                case CONTEXT_MENU_GROUP_PLAY_NOW:
                {
                    playTrackAt(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                }
                case CONTEXT_MENU_GROUP_PLAY_MANAGED:
                {
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        // Only cacheable items that are not live streams; the play intent is
                        // wrapped in a PendingIntent handed to the download request as its
                        // autoplay intent.
                        if (audioItem != null && audioItem.isCacheable() && (!audioItem.type.isLiveStream()))
                        {
                            PendingIntent pendingIntent;

                            String title;
                            int requestCode;
                            // Fresh request codes from IdGenerator keep this PendingIntent and the
                            // reload one from matching earlier ones, which would otherwise be
                            // returned with their old extras.
                            requestCode = IdGenerator.next();

                            Playlist playlistRef = playlist;

                            title = audioItem.title;
                            intent = new Intent("com.solretia.son.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.solretia.son.extra.TRACK_INDEX", position);
                            intent.putExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
                            if (playlistRef != null)
                            {
                                intent.putExtra("com.solretia.son.extra.PLAYLIST_ID", playlistRef.id);
                            }
                            // The play intent carries the playlist id, the manager's prefs name
                            // and a PendingIntent for loading Audio629457_playlist.json through
                            // the manager service.
                            intent.putExtra("com.solretia.son.extra.PLAYLIST_MANAGER_PREFIX", Audio629457_PlaylistManager.getPrefsName());
                            if (title != null && (!title.isEmpty()))
                            {
                                intent.putExtra("com.solretia.son.extra.TITLE", title);
                            }
                            Intent loadPlaylistIntent;
                            loadPlaylistIntent = Audio629457_PlaylistManager.createLoadIntent(this, "Audio629457_playlist.json");
                            intent.putExtra("com.solretia.son.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                            pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent != null)
                            {
                                // A bound cache service takes the request directly; otherwise the
                                // same data goes in a DOWNLOAD intent with AUTOPLAY true.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.requestDownload(audioItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    intent = new Intent("com.solretia.son.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.solretia.son.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.solretia.son.extra.AUTOPLAY", true);
                                    intent.putExtra("com.solretia.son.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null)
                    {
                        playingCorrectList = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause and stop act only when the service plays this list and the
                        // position is its current track.
                        if (playingCorrectList == false) { break; }
                        if (playlist.isCurrentIndex(position) == false) { break; }
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case CONTEXT_MENU_GROUP_STOP:
                    if (audioService != null && playlist != null)
                    {
                        playingCorrectList = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playingCorrectList == false) { break; }
                        if (playlist.isCurrentIndex(position) == false) { break; }
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case CONTEXT_MENU_GROUP_CLEAR:
                    if (audioService != null && playlist != null)
                    {
                        boolean done = false;
                        playingCorrectList = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Clear sets the item's stored cache value to 0; for the track now playing
                        // from this list the service also seeks to 0. Without a bound cache
                        // service only that seek can happen, and the rows redraw only when
                        // something was done.
                        if (playingCorrectList && playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) { audioCacheService.setItemValue(playlist.getItemKey(position), 0); }
                            done = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemValue(playlist.getItemKey(position), 0);
                            done = true;
                        }
                        if (done)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) { adapter.notifyDataSetChanged(); }
                        }
                    }
                    break;
                // Downloads skip live streams and uncacheable items; without a bound cache service
                // a DOWNLOAD intent with AUTOPLAY false is sent instead.
                case CONTEXT_MENU_GROUP_DOWNLOAD:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && (!audioItem.type.isLiveStream()))
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri);
                            }
                            else
                            {
                                intent = new Intent("com.solretia.son.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.solretia.son.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.solretia.son.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Delete works through the bound service or a DELETE intent; stopping a download,
                // below, needs the bound service.
                case CONTEXT_MENU_GROUP_DELETE:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCached(audioItem.uri);
                            }
                            else
                            {
                                intent = new Intent("com.solretia.son.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.solretia.son.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_STOP_DOWNLOAD:
                    if (playlist != null && audioCacheService != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    /**
     * Sets up the controls and list, restores dialog and menu state, then either waits on a
     * playlist manager job already running, starts a load of the playlist file, or builds the list
     * from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Intent intent;
        ViewStub stub;

        final Bundle bundle = savedInstanceState;
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio629457_activity_title);
        stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            indicator.setOnClickListener(this);
        }
        indicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            indicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the seed as unset, so it is filled only once per instance.
        if (themeTextColorSeed == -1)
        {
            themeTextColorSeed = AppColors.getDefault(this);
        }

        boolean trackInfoNeeded;
        if (bundle != null)
        {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            trackInfoNeeded = showingTrackInfo;
            // Keys must match those written in onSaveInstanceState, including LastBad7Html.
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // A lookup that was still running counts as needing track info, which below forces an
            // immediate reload.
            if (trackInfoItem != null) { trackInfoNeeded = true; }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoNeeded = false;
        }

        intent = getIntent();
        // Read only on a fresh start, so a recreated activity does not autoplay again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager service is already loading or expanding, nothing new is started and the
        // list arrives through PlaylistManagerReceiver. A fresh start still works out whether the
        // list is expandable, and a running expansion shows the refresh progress.
        if (false == Audio629457_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio629457_track_types, R.array.Audio629457_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                long maxAgeMillis;

                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in int before widening
                // to long.
                maxAgeMillis = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || trackInfoNeeded)
                {
                    // Reload immediately so the pending track info can be shown
                    maxAgeMillis = 0;
                }
                loadPlaylistFile(maxAgeMillis);
            }
            else
            {
                // A list without expandable entries is built synchronously from the four resource
                // arrays and shown at once, without the manager service.
                Playlist builtPlaylist;
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio629457/playlist_1075169_794668_629457";
                builder = builder.withResources(this, R.array.Audio629457_track_files,
                   R.array.Audio629457_track_titles, R.array.Audio629457_track_descriptions,
                   R.array.Audio629457_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                builtPlaylist = builder.build();
                playlist = builtPlaylist;
                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio629457_track_types, R.array.Audio629457_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio629457_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // -1 selects the toolbar theme's colors until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }
    /**
     * TRACK_INFO keeps its inflated view in trackInfoView for onPrepareDialog and clears
     * showingTrackInfo on OK or cancel; TRACK_INFO_PROGRESS is an indeterminate spinner whose
     * cancel ends the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();

                break;
            }
            case TRACK_INFO_PROGRESS:
            {
                ProgressDialog progressDialog;

                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel acts only while a task is set; removeDialog discards this
                        // instance, so the next showDialog creates and prepares a new one.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS);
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
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set, and a progress request made
        // before the menu existed is applied now; otherwise the item is removed and the field
        // cleared.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    /**
     * Cancels a running lookup and the blinker, and drops the service reference before the
     * superclass finishes.
     */
    @Override
    public void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        if (refreshBlinker != null)
        {
            refreshBlinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        boolean handled = false;
        String title;
        String appName;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        AudioItem audioItem;
        int id = item.getItemId();
        switch (id)
        {
            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Share text prefers the service's now-playing text, skipping no_track, followed by
            // the current item's url; without a track in the service it uses the list's current
            // item, and the app name is the last fallback.
            case R.id.share:
            {
                String text = "";
                if (audioService != null && audioService.hasTrack())
                {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && (!title.equals(getString(R.string.no_track))))
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    audioItem = audioService.getCurrentItem();
                    // Example: now-playing "Song" and an item with a url give listening_to around
                    // "Song", one space, then the url.
                    if (audioItem != null && audioItem.hasUrl())
                    {
                        if (text.length() > 0) { text += " "; }
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION)
                {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String nowPlaying;
                nowPlaying = text;
                if (nowPlaying.length() == 0)
                {
                    appName = AppColors.getName(this, themeTextColorSeed);
                    nowPlaying = getString(R.string.listening_to, appName);
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                startActivity(intent);

                handled = true;
                break;
            }
            // This action only reports no_current_track.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                // The three repeat items act only when a list exists; otherwise the selection goes
                // to the superclass.
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // Saves the visible row first; refreshPlaylistView restores it after expansion, so the
            // list reopens at the same row.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        if (handled == false)
        {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    /**
     * Saves the visible row and player state each time the activity leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }
    /**
     * For TRACK_INFO fills the dialog from the trackInfo fields; for TRACK_INFO_PROGRESS starts
     * the lookup that fits trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        switch (id)
        {
            case TRACK_INFO:
            {
                // Skipped unless the dialog is meant to be showing and its view exists.
                if (showingTrackInfo == false || trackInfoView == null) { break; }
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    String infoText;
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                    {
                        infoText = getString(R.string.track_has_no_title);
                    }
                    else
                    {
                        infoText = trackInfoTitle;
                    }
                    textView.setText(infoText);
                }
                View view;
                view = trackInfoView.findViewById(R.id.artist_heading);
                View line1 = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Artist, album, year, stream status and description share one pattern: heading,
                // divider line and text are shown together for a non-empty value and hidden
                // together otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (view != null) { view.setVisibility(View.VISIBLE); }
                    if (line1 != null) { line1.setVisibility(View.VISIBLE); }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null) { view.setVisibility(View.GONE); }
                    if (line1 != null) { line1.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                View line2 = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (view != null) { view.setVisibility(View.VISIBLE); }
                    if (line2 != null) { line2.setVisibility(View.VISIBLE); }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null) { view.setVisibility(View.GONE); }
                    if (line2 != null) { line2.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                line2 = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (view != null) { view.setVisibility(View.VISIBLE); }
                    if (line2 != null) { line2.setVisibility(View.VISIBLE); }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null) { view.setVisibility(View.GONE); }
                    if (line2 != null) { line2.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line2 = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (view != null) { view.setVisibility(View.VISIBLE); }
                    if (line2 != null) { line2.setVisibility(View.VISIBLE); }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null) { view.setVisibility(View.GONE); }
                    if (line2 != null) { line2.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                line2 = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (view != null) { view.setVisibility(View.VISIBLE); }
                    if (line2 != null) { line2.setVisibility(View.VISIBLE); }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            final ScrollView scroll = scrollView;
                            // The scroll is posted so it runs after layout; only the description
                            // branch restores trackInfoScrollY.
                            scroll.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (view != null) { view.setVisibility(View.GONE); }
                    if (line2 != null) { line2.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                }
            }
            break;
            case TRACK_INFO_PROGRESS:
            {
                final AudioItem infoItem = trackInfoItem;
                if (infoItem != null)
                {
                    // Live streams use the stream status loader unless this url failed before, in
                    // which case the dialog opens at once with empty status.
                    if (infoItem.type.isLiveStream())
                    {
                        // A null url counts as not new and also skips the loader.
                        if (isNewTrackUrl(infoItem.uri))
                        {
                            trackInfoItem = infoItem;
                            StreamInfoLoader.FetchListener shoutcastCallback = new StreamInfoLoader.FetchListener()
                            {
                                @Override
                                public void onInfoLoaded(ShoutcastInfo info)
                                {
                                    showTrackInfo(infoItem, info);
                                }
                                @Override
                                public void onError(String url, int code)
                                {
                                    // Only the url is recorded; the next request for it skips the
                                    // loader.
                                    lastBadHtml = url;
                                }
                            };
                            StreamInfoLoader shoutcastTask = new StreamInfoLoader(shoutcastCallback);
                            metadataTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{infoItem.uri});
                            break;
                        }
                        showTrackInfo(infoItem, ShoutcastInfo.empty());
                        break;
                    }
                    trackInfoItem = infoItem;
                    // The callback posts to handler, so it may run on any thread; the posted code
                    // clears the task and item, removes the progress dialog, copies the metadata
                    // with the item title as fallback for an empty title, and shows TRACK_INFO.
                    TrackInfoListener metadataCallback = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(final TrackInfo result)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    TrackInfo media = result;
                                    metadataTask = null;
                                    trackInfoItem = null;
                                    removeDialog(TRACK_INFO_PROGRESS);
                                    trackInfoTitle = (media != null && media.title != null && media.title.length() > 0)
                                        ? media.title : infoItem.title;
                                    trackInfoAlbum = (media != null) ? media.album : "";
                                    trackInfoArtist = (media != null) ? media.artist : "";
                                    trackInfoYear = (media != null) ? media.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = infoItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO);
                                }
                            });
                        }
                    };
                    // Assets are opened from the app's assets under the list's folder; every other
                    // item is read from its uri by UrlMetadataTask.
                    if (infoItem.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallback);
                        metadataTask = assetTask;
                        try
                        {
                            String url = infoItem.uri;
                            String folder = playlist.folder;
                            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            // An asset that cannot be opened clears the lookup and removes the
                            // progress dialog through a post, without showing info.
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(TRACK_INFO_PROGRESS);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    UrlMetadataTask urlTask = new UrlMetadataTask(metadataCallback);
                    metadataTask = urlTask;
                    urlTask.execute(new String[]{infoItem.uri});
                }
                else if (handler != null)
                {
                    // Without an item there is nothing to fetch; the removal is posted so it runs
                    // after this preparation returns.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(TRACK_INFO_PROGRESS);
                        }
                    });
                }
            }
            break;
        }
    }
    /**
     * Checks the submenu entries for the current shuffle and repeat modes, read from preferences
     * first; OFF and any value without its own case select repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        SubMenu subMenu;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int selectedId;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                shuffleMode = getShuffleMode();
                final int selectId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    selectId = R.id.shuffle_mode_off;
                }
                else
                {
                    selectId = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(selectId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                repeatMode = getRepeatMode();
                selectedId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(selectedId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Request codes 1 to 3 come from setItemAsSound; a grant sets the item at pendingItemIndex
     * with the matching ringtone type. Every code, those passed to the superclass included, clears
     * the pending request afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case SOUND_TYPE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsRingtone(pendingItemIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case SOUND_TYPE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsRingtone(pendingItemIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case SOUND_TYPE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsRingtone(pendingItemIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }
    /**
     * For expandable lists only: an EXPANDED status starts another expansion, and a SAVED status
     * reloads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio629457_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylistFile(maxAgeMillis);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public void onResume() { super.onResume(); }
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Keys mirror those read in onCreate. The lookup item is saved only while one runs, and the
     * scroll offset only while the info dialog is showing, so onCreate's default of 0 applies
     * otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    /**
     * Binds the audio and cache services once per start, registers the three local receivers when
     * they are not registered, and refreshes the controls from the current service state.
     */
    @Override
    public void onStart()
    {
        IntentFilter intentFilter;
        super.onStart();
        streamingMode = PodcastPreferences.getPlayerType(this);
        // Both services are bound under one guard, and onStop unbinds both under the matching one.
        if (serviceBound == false && (!bindRequested))
        {
            Intent intent;

            bindRequested = true;
            // The bind intent carries the START action and player type 0.
            intent = new Intent("com.solretia.son.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            intentFilter = new IntentFilter("com.solretia.son.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.solretia.son.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.solretia.son.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.solretia.son.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.solretia.son.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            intentFilter = new IntentFilter("com.solretia.son.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.solretia.son.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            intentFilter = new IntentFilter("com.solretia.son.Audio629457.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.solretia.son.Audio629457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.solretia.son.Audio629457.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.solretia.son.Audio629457.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.solretia.son.Audio629457.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updateSeekBarAndControls();
    }
    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters the receivers, drops cached views and hides refresh
     * progress.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable)
        {
            if (false == Audio629457_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested)
        {
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These cached views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }
    /**
     * A toolbar color of -1 is ignored; the body text color goes to applyThemeColors, where -1
     * again means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int bodyTextColor)
    {
        LinearLayout layout;
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null)
            {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }
    @Override
    protected void onUserLeaveHint()
    {
    }
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.solretia.son.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.solretia.son.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded list replaces the shown one
     * with the stored modes applied, is reconciled with the service's list and redrawn; a list
     * that did not load starts an expansion; an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean passToService = true;
            if ("com.solretia.son.Audio629457.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // passToService is false without a service, or when the service holds another
                // playlist; it is judged against the list shown before the loaded one replaces it.
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    passToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio629457_PlaylistManager.getSharedPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    // Modes from preferences override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is written back at once; an expanded one is not, since
                    // expandPlaylist asks the manager to save after expanding.
                    savePlaylist();
                    // Example: with the service playing another playlist B, passToService is false
                    // and syncServicePlaylist also returns early, so B keeps playing.
                    if (passToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBarAndControls();
                    if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startTimeBlinking();
                    }
                }
                return;
            }
            if ("com.solretia.son.Audio629457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            if ("com.solretia.son.Audio629457.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    passToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio629457_PlaylistManager.getSharedPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (passToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
                return;
            }
            // Only the ERROR action passes this test; PLAYLIST_SAVED and anything else end here
            // with no effect.
            if (!"com.solretia.son.Audio629457.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.solretia.son.Audio629457.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.solretia.son.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // A status name matching no constant makes valueOf throw; only ERROR_EXPANDING
                    // has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Ignores each broadcast unless the service plays this activity's list, then updates the
     * controls for state changes, position updates, now-playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.solretia.son.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.solretia.son.extra.STATE");
                intent.getIntExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
                // A missing or unknown STATE extra makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing shows the new title and the pause button and resets the time to
                    // 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlinking();
                        // A stop blanks a real title but leaves no_track as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBarAndControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlinking();
                        break;
                    default:
                        break;
                }
                // Rows redraw after every state change so each row can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.solretia.son.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.solretia.son.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }
            if ("com.solretia.son.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.solretia.son.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0)
                {
                    // While stopped, a new text does not replace a real title but blanks it; an
                    // empty or absent text shows no_track.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Of the remaining actions only ERROR passes this test; its message replaces the
            // title, and a null message leaves the title as it is.
            if (!"com.solretia.son.broadcast.TRACK_CHANGED".equals(action)
                && "com.solretia.son.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.solretia.son.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        /**
         * Set by the cache connection before execute; all list and service access goes through it
         * from the worker thread.
         */
        Audio629457 owner;
        CacheSyncTask()
        {
        }
        @Override
        protected final void onCancelled() { }
        @Override
        protected final void onPostExecute(Boolean changedResult)
        {
            // Rows are redrawn only when the pass changed something and was not cancelled.
            if (isCancelled() == false && changedResult.booleanValue() && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
        }
        @Override
        protected final Boolean doInBackground(Object[] params)
        {
            boolean storageAvailable;
            boolean downloadAllowed;
            boolean samePlaylist;

            boolean changedResult;

            int size;

            changedResult = false;
            // Needs both a list and a bound cache service. With a bound audio service the pass
            // also updates each item's play state; without one it only checks pinned and
            // downloaded items.
            if (owner.playlist != null && owner.audioCacheService != null)
            {
                // Both flags are read once for the whole pass.
                storageAvailable = ConnectivityUtils.isAvailable();
                downloadAllowed = ConnectivityUtils.isDownloadAllowed();
                if (owner.audioService != null)
                {
                    samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When another list plays, an empty item stands in for the current one, so no
                    // item here matches it.
                    AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean currentSame = item.isSameTrack(currentItem);
                            if (owner.audioCacheService.containsItem(url))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                // A pinned item stays pinned only while cache storage is available
                                // and its file is present. An unpinned DOWNLOADED item is pinned
                                // under those conditions and otherwise reset to NONE.
                                if (cacheItem.pinned)
                                {
                                    if (!(storageAvailable && owner.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        owner.audioCacheService.setItemFlag(url, false);
                                        changedResult = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && owner.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changedResult = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued item is downloaded only when downloads are allowed and
                                // it is cacheable and not a live stream. A PLAYING or STREAMING
                                // item that is not the current track of this list becomes STOPPED;
                                // e.g. after the service switches to another playlist, every such
                                // item here is stopped.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && (!item.type.isLiveStream()))
                                    {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && ((!samePlaylist) || (!currentSame)))
                                {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changedResult = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing, PAUSED
                            // when paused, and is left alone in any other state.
                            if (samePlaylist && currentSame)
                            {
                                AudioCacheService cacheService;
                                CacheItem.CacheState state;
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        cacheService = owner.audioCacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        cacheService = owner.audioCacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!owner.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    cacheService = owner.audioCacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemStatus(url, state);
                                changedResult = true;
                            }
                        }
                    }
                }
                else
                {
                    size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (owner.audioCacheService.containsItem(url))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                // Without an audio service only pinning is checked: a pinned item
                                // with its file present is skipped, otherwise unpinned; an
                                // unpinned DOWNLOADED item is pinned or reset to NONE, and other
                                // states are skipped without counting as a change.
                                if (cacheItem.pinned)
                                {
                                    if (storageAvailable && owner.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(url, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && owner.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changedResult = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            return changedResult;
        }
    }
}
