/*
 * Shows one audio playlist with play, pause, previous, next, shuffle, repeat and seek controls,
 * and a per-track context menu for track info, sharing, setting a track as a ringtone,
 * notification or alarm sound, and cache downloads. onStart binds a playback service and a cache
 * service and registers local broadcast receivers; onStop undoes all of it, so everything that
 * reads those services must handle their absence. The playlist is built straight from resource
 * arrays, or it is loaded or expanded by a playlist manager service that passes its result through
 * a static current playlist and then broadcasts. Shuffle and repeat modes are kept in shared
 * preferences and pushed both to the local playlist and to the service's playlist. Several flows
 * span more than one callback, such as the permission requests, the track info dialogs and
 * auto-play, and they carry their state in fields between those callbacks.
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

/**
 * Implements the click, item click and context menu listener interfaces itself, so the control
 * buttons and the list adapter call straight back into this activity. refreshPlaylistView passes
 * the activity to PlaylistAdapter for all three roles.
 */
public class Audio629453
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener
{
    static private boolean enabled = true;

    /**
     * One instance is shared by every instance of this activity. isParentReachable asks it about
     * this activity, passing the fixed key "material".
     */
    static private ParentReachability parentReachability =
            new ParentReachability();

    // Background color of the music controls, taken from the toolbar swatch.

    private int toolbarColor;

    // -1 until it is looked up in onCreate().
    int accentColor = -1;

    /**
     * Set in onCreate from the track type and file arrays, and saved across recreation. When true,
     * the playlist comes from the playlist manager service instead of being built in place. It
     * also decides whether onRestart refreshes the playlist and whether onStop saves it.
     */
    private boolean playlistExpandable;

    // True if the first track should be played once the service is connected.

    private boolean autoPlayPending;

    // Set when the activity is recreated for a configuration change.

    private boolean configRetained;

    // The playlist.

    protected   RecyclerView playlistView;
    /**
     * Created in onCreate. It scrolls the list back to a saved row in restoreListPosition and
     * reports the first fully visible row in saveListPosition.
     */
    protected   LinearLayoutManager layoutManager;

    /**
     * Set only by onCreateOptionsMenu when a refresh action is needed, and null otherwise. While
     * it is null, startRefreshAnimation only records the request in startProgressWhenReady.
     */
    private     MenuItem             refreshMenuItem;

    // If true, start the progress indication when the action item is ready.

    private boolean startProgressWhenReady;

    // True if the Refresh action item is needed.

    private boolean needRefreshAction;

    // True if we're in the middle of showing track information.

    boolean showingTrackInfo;

    /**
     * May be replaced by the service's own instance when onServiceConnected finds that both
     * describe the same playlist. After that, both sides share one object, so changes to it also
     * reach the service.
     */
    private     Playlist        playlist;

    private     ServiceHolder               serviceHolder;
    /**
     * Non-null only while the cache service is bound. Menu actions that find it null fall back to
     * starting the cache service with an intent.
     */
    private     AudioCacheService           cacheService;
    private     boolean                     cacheBound;

    /**
     * Looked up again on every updateSeekBar call and cleared in onStop. Callbacks that run after
     * onStop therefore see null and skip the seek bar.
     */
    private     SeekBar             seekBar;
    private     TextView            currentTimeView;
    private     TextView            totalTimeView;
    /**
     * Cleared by playTrack and onStop. setTrackTitle finds the view again, and while the field is
     * null updateSeekBar takes the title from the service.
     */
    private     TextView            trackTitleView;

    /**
     * Looked up in onCreate, and looked up again by updatePlayPauseButtons if it is still null.
     */
    private     ImageButton         playButton;
    private     ImageButton         pauseButton;

    /**
     * Both tints start as the same semi-opaque white ARGB value. applyThemeColors replaces them
     * from the toolbar theme or from the color passed in.
     */
    private     int                 activeTint          = 0xdfffffff;
    private     int                 inactiveTint        = 0xdfffffff;
    /**
     * Request code 1, 2 or 3 of a set-as-sound action that is waiting on a permission, or -1 when
     * none is waiting. It lives in a field because the answer arrives later in
     * onRequestPermissionsResult or onActivityResult.
     */
    private     int                 pendingSoundType    = -1;
    /**
     * Playlist index that belongs to pendingSoundType. Every path that clears one of the two
     * resets both to -1.
     */
    private     int                 pendingTrackIndex   = -1;
    /**
     * Read from the podcast preferences on every onStart.
     */
    private     PlayerType          playerMode          = PlayerType.STREAM;
    /**
     * Created on the first showToast call and reused after that; later messages only change its
     * text before showing it again.
     */
    private     Toast               toast               = null;
    /**
     * Content view of dialog 2, inflated again each time onCreateDialog builds that dialog.
     * onPrepareDialog fills its fields, and onSaveInstanceState reads its scroll offset.
     */
    private     View                trackInfoView;

    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private     boolean             serviceBound        = false;
    /**
     * Set as soon as a bind is asked for, before the connection reports. Together with
     * serviceBound it keeps onStart from binding twice, and it makes onStop unbind even when the
     * connection never completed.
     */
    private     boolean             bindRequested       = false;

    // If true, show the ringtone option.

    private     boolean             ringtoneMenuEnabled = true;

    // If true, show the notification option.

    private     boolean             notificationMenuEnabled = true;

    // If true, show the alarm option.

    private     boolean             alarmMenuEnabled    = true;

    // If true, show the share option.

    private     boolean             shareMenuEnabled    = true;

    // If true, show the share button.

    private     boolean             shareButtonEnabled  = true;
    /**
     * Visibility that the blink runnable applies on its next tick. The runnable flips it after
     * each tick.
     */
    private     boolean             blinkVisible = false;

    /**
     * Built while the activity is constructed on the main thread, so the runnables it posts run on
     * the UI thread.
     */
    private final Handler           handler = new Handler();

    /**
     * Sync pass started each time the cache service connects. onStop cancels it and clears the
     * field.
     */
    private     CacheSyncTask       prefetchTask;

    // The item we are currently retrieving track information for.

    AudioItem               pendingInfoItem;

    // The task retrieving the track information.

    TrackInfoTask           infoTask;

    /**
     * URL of the last stream whose info lookup failed with error code -3 or -1. hasNewHtml returns
     * false for that URL, so dialog 3 shows basic info without fetching again. It is saved across
     * recreation.
     */
    volatile String                 lastHtml;

    // These variables are used for showing the track information dialog.

    String                  trackInfoTitle;
    String                  trackInfoAlbum;
    String                  trackInfoArtist;
    String                  trackInfoYear;
    String                  trackInfoShoutcast;
    String                  trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog. onSaveInstanceState saves it, and onPrepareDialog
     * scrolls back to it after the description is filled in.
     */
    int                     trackInfoScrollY;

    private static String getEventName()
    {
        // Always evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Checks the saved preference first, then the local playlist, then the service, then falls
     * back to OFF. The stored lookup supplies OFF as its own default, so the later fallbacks apply
     * only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the saved preference, then the local playlist, then the
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Preferences opened by this fixed name, so every activity that uses the same name shares the
     * saved shuffle and repeat modes. The list position uses getPreferences, which belongs to this
     * activity class alone.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.solretia.son.AudioActivity",
                                                    Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            // The stored string must be the name() of a RepeatMode constant, because valueOf
            // throws IllegalArgumentException for any other string.
            mode = Playlist.RepeatMode.valueOf(
                    sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            // Written by setShuffleMode under the key PLAYLIST_MODE. A string that names no
            // ShuffleMode constant makes valueOf throw.
            mode = Playlist.ShuffleMode.valueOf(
                    sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Scrolls to the row written by saveListPosition, or to row 0 when nothing is saved. It does
     * nothing until onCreate has created layoutManager.
     */
    private void restoreListPosition() {
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Returns -1 when no row is fully visible, for example while the list is empty or a
            // single row is taller than the screen. That case is stored as row 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Playback state and current index are stored next to the scroll position,
                        // under the same per-activity preferences.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Expanding the action view starts the progress indication. If the options menu is not created
     * yet, only the flag is set, and onCreateOptionsMenu calls this method again once the item
     * exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        // The pending flag is cleared even without a menu item, so a menu created later does not
        // start the animation again.
        startProgressWhenReady = false;
    }

    /**
     * Reconciles the cache service's record for every playlist item with the files on disk and,
     * when possible, with the current playback state. It returns whether any record changed, so
     * that onPostExecute redraws the list only when needed. The activity field must be set before
     * execute; the cache connection does this.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio629453 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Connectivity is sampled once per run. itemExists requires the cache storage
                // (isAvailable), so without it every pinned item is unpinned, and every DOWNLOADED
                // item is reset to NONE.
                boolean storageAvailable = ConnectivityUtils.isAvailable();
                // Read once per run. A QUEUED item resumes downloading only when this is true.
                boolean downloadAllowed = ConnectivityUtils.isDownloadAllowed();
                // With the playback service bound, playing states are reconciled as well as files.
                if (activity.audioService != null) {
                    // When the service holds a different playlist, isSame is false, so in the
                    // check below every PLAYING or STREAMING record of this playlist becomes
                    // STOPPED, whatever the track comparison returns.
                    boolean isSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isSame)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Checked once per item, so the cancel issued by onStop stops the pass
                        // between items.
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isSameTrack = item.isSameTrack(currentItem);
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A pinned record whose file is missing loses its flag. A pinned
                                // record whose file exists is left unchanged and does not set
                                // changed.
                                if (cacheItem.pinned) {
                                    boolean itemExists
                                            = storageAvailable
                                                && (activity.cacheService != null)
                                                && (cacheItem.fileName != null)
                                                && (cacheItem.fileName.length() > 0)
                                                && (new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists();
                                    if (!itemExists) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean itemExists
                                            = storageAvailable
                                            && (activity.cacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists();
                                    if (itemExists)
                                        activity.cacheService.setItemFlag(url, true);
                                    else
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;

                                // Resume queued downloads.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    // Non-cacheable items and live streams keep their QUEUED
                                    // state.
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.cacheService.download(item.uri);
                                }
                                // Items no longer playing are marked as stopped.
                                else {
                                    boolean wasPlaying
                                            = (state == CacheItem.CacheState.PLAYING)
                                            || (state == CacheItem.CacheState.STREAMING);
                                    // Example: a record says PLAYING for track 3 while the service
                                    // plays track 5 of this playlist. isSame is true and
                                    // isSameTrack is false, so the record becomes STOPPED.
                                    if (wasPlaying && (!isSame || !isSameTrack)) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The item the service is on gets its live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state, continue
                            // leaves the record as the steps above set it.
                            if (isSame && isSameTrack) {
                                CacheItem.CacheState setState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        setState = CacheItem.CacheState.STREAMING;
                                    else
                                        setState = CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused())
                                    setState = CacheItem.CacheState.PAUSED;
                                else
                                    continue;
                                activity.cacheService.setItemStatus(url, setState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the playback service, only the file checks run; playing states are
                    // left untouched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    boolean itemExists
                                            = storageAvailable
                                                && (activity.cacheService != null)
                                                && (cacheItem.fileName != null)
                                                && (cacheItem.fileName.length() > 0)
                                                && (new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists();
                                    // continue skips the changed flag when a pinned file still
                                    // exists, so only real updates cause a redraw.
                                    if (!itemExists)
                                        activity.cacheService.setItemFlag(url, false);
                                    else
                                        continue;
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean itemExists
                                            = storageAvailable
                                            && (activity.cacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists();
                                    if (itemExists)
                                        activity.cacheService.setItemFlag(url, true);
                                    else
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                else
                                    continue;
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) { // Audio Cache Service not bound.
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // Unboxes the Boolean returned by doInBackground. The list redraws only for a run that
            // was not cancelled, changed something and finds the list view still present.
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && (activity.playlistView != null)) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, allowing a file up to
     * maxFileAge milliseconds old. The reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, which PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxFileAge)
    {
        Intent intent = new Intent("com.solretia.son.Audio629453.PlaylistManager.action.LOAD",
                null, Audio629453.this, Audio629453_PlaylistManager.class);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", "Audio629453_playlist.json");
        intent.putExtra("com.solretia.son.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAge);
        startService(intent);
    }

    /**
     * Builds a playlist shell carrying the key, load mode, owner class and current modes, and
     * stores it as the manager's current playlist before starting the service with the four
     * resource array ids. The service is told to save the result. PLAYLIST_EXPANDED reads the
     * result back through getCurrentPlaylist, and that broadcast or an ERROR broadcast ends the
     * refresh animation started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.solretia.son.Audio629453.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio629453_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio629453/playlist_1075169_794668_629453";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio629453_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.solretia.son.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio629453_track_files);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio629453_track_titles);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio629453_track_descriptions);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio629453_track_types);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", "Audio629453_playlist.json");
        intent.putExtra("com.solretia.son.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * SHUFFLE keeps the current image and applies the active tint. Any other mode resets the image
     * to the plain shuffle icon and applies the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton
                = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            int tint;
            switch (shuffleMode) {
                case SHUFFLE:
                    tint = activeTint;
                    break;
                case SEQUENTIAL:
                default:
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(drawable);
                    tint = inactiveTint;
                    break;
            }
            shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the icon,
     * saves the mode and shows the message if one is given. The local playlist is shuffled first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String messageOnSuccess)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist audioClipsPlaylist
                = (audioService != null)
                ? audioService.getPlaylist()
                : null;
        if (audioClipsPlaylist != null) {
            audioClipsPlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled again only when there is no local playlist or
            // hasSameOrder reports that its order differs from the freshly shuffled local one.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !audioClipsPlaylist.hasSameOrder(playlist)))
                audioClipsPlaylist.shuffle();
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (messageOnSuccess != null && messageOnSuccess.length() > 0)
            showToast(messageOnSuccess);
    }

    /**
     * ONE_TRACK switches to the repeat-one image. ALL_TRACKS and OFF use the plain repeat image,
     * and only OFF takes the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int tint;
            switch (repeatMode) {
                case ALL_TRACKS:
                    Drawable d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(d);
                    // This colorPrimary filter is replaced at the end of the method by the SRC_IN
                    // filter with the active tint.
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = activeTint;
                    break;
                case ONE_TRACK:
                    d = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatButton.setImageDrawable(d);
                    tint = activeTint;
                    break;
                case OFF:
                default:
                    d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(d);
                    tint = inactiveTint;
                    break;
            }
            repeatButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service, then on the local playlist, then updates the icon and saves
     * the mode name under REPEAT_MODE. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageOnSuccess)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (messageOnSuccess != null && messageOnSuccess.length() > 0)
            showToast(messageOnSuccess);
    }

    /**
     * Publishes the local playlist as the manager's current playlist, then asks the service to
     * write it to the JSON file. The service answers with a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.solretia.son.Audio629453.PlaylistManager.action.SAVE",
                null, Audio629453.this, Audio629453_PlaylistManager.class);
        intent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", "Audio629453_playlist.json");
        Audio629453_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Ignores null and empty messages. Reusing the single toast replaces the text of one already
     * on screen rather than creating a new toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * ringtoneType here is a request code, 1 for ringtone, 2 for notification and 3 for alarm, as
     * the context menu passes it. Without storage write permission, the method either explains
     * first or asks directly, and uses that code as the permission request code so
     * onRequestPermissionsResult knows the sound type. With permission already granted, it sets
     * the sound at once.
     */
    private void requestSoundPermission(final int ringtoneType, final int trackIndex) {
        // Stored before any branch, because the dialog buttons and the permission result read them
        // later.
        pendingSoundType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Audio629453.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingSoundType);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                            default:
                                                pendingSoundType = -1;
                                                pendingTrackIndex = -1;
                                                break;
                                        }
                                    }
                                },
                                new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                    }
                                }
                );
            } else {
                ActivityCompat.requestPermissions(Audio629453.this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
            // The flow continues in onRequestPermissionsResult, which reads pendingTrackIndex.
            return;
        }
        // Request codes 1, 2 and 3 map to the sound types 1, 2 and 4.
        switch (ringtoneType) {
            case 1:
                setAsSound(trackIndex, 1);
                break;
            case 2:
                setAsSound(trackIndex, 2);
                break;
            case 3:
                setAsSound(trackIndex, 4);
                break;
        }
        // Cleared after a direct set as well, so a later result callback finds nothing pending.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Shows an explanation and, on OK, opens the system screen where the user can let this package
     * change system settings. The result comes back to onActivityResult with request code 50,
     * which resumes with requestSoundPermission and the pending values. Cancel and back clear both
     * pending fields.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        pendingSoundType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        Uri uri = Uri.parse("package:com.solretia.son");
                                        intent.setData(uri);
                                        startActivityForResult(intent, 50);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument. Back
     * and touches outside the dialog go to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause replaces play only when enablePause is true and the service holds this playlist.
     * Example: the service plays another playlist and enablePause is true, so play stays visible.
     */
    private void updatePlayPauseButtons(boolean enablePause)
    {
        boolean playEnabled = enablePause && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playEnabled)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playEnabled)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * -1 means the active tint is derived from the toolbar theme; any other value becomes the
     * active tint directly. An opaque white argument has the int value -1 and is therefore treated
     * as no color. The inactive tint equals the active tint unless the theme supplies a separate
     * inactive color.
     */
    private void applyThemeColors(int defaultAccentColor)
    {
        if (defaultAccentColor == -1) {
            int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                activeTint = ThemeUtils.getActiveColor(ThemeUtils.resolveStyle(this, styleId));
            }
        }
        else {
            activeTint = defaultAccentColor;
        }
        inactiveTint = activeTint;
        int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.resolveStyle(this, styleId), activeTint);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeTint);
        TextView trackPosition = (TextView) findViewById(R.id.time_current);
        if (trackPosition != null)
            trackPosition.setTextColor(activeTint);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch them to the active tint when a mode is on.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        TextView trackLength = (TextView) findViewById(R.id.time_total);
        if (trackLength != null)
            trackLength.setTextColor(activeTint);
    }

    // Ends a track-info lookup: the task and item are cleared, so onSaveInstanceState stops saving
    // a fetch in progress.
    void resetTrackInfo()
    {
        infoTask = null;
        pendingInfoItem = null;
    }

    // Runs after the track fields are set: a newly shown info dialog starts at the top.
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
     * Clears the task state at once, then on the UI thread removes progress dialog 3, fills the
     * info fields and shows dialog 2. Artist, album and year are always blank on this path.
     * Example: item title "Radio" with song title "Tune" gives "Radio", two line separators, then
     * "Tune".
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // removeDialog also discards the managed dialog, so it is neither restored nor
                    // reused.
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // ShoutcastInfo.empty() is a sentinel compared by identity. A metadata object
                    // that is not that instance counts as real stream information.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // A non-zero status selects the online label; zero selects offline. The
                        // listener, peak, maximum and bitrate lines follow, each ending with a
                        // line separator except the last.
                        shoutcastInfo = getString((info.status != 0) ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo = shoutcastInfo + newline;
                        String listeners = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        shoutcastInfo = shoutcastInfo + listeners + newline;
                        String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcastInfo = shoutcastInfo + peakListeners + newline;
                        String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcastInfo = shoutcastInfo + maxListeners + newline;
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        shoutcastInfo = shoutcastInfo + bitrate;
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for null and for the URL whose lookup last failed; true for any other URL.
     */
    private boolean hasNewHtml(String url)
    {
        return url != null && !url.equals(lastHtml);
    }

    private AudioServiceReceiver     audioReceiver;
    private PlaylistManagerReceiver  playlistReceiver;
    private SetRingtoneReceiver      ringtoneReceiver;
    private AudioService             audioService;
    private LocalBroadcastManager    broadcastManager;

    /**
     * Marks the index as current in the local playlist, gives that playlist to the service and
     * sends the play action with the index. It needs playlistView to exist, and it does nothing
     * without a service or when the adapter has no item at that index.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter
                = (PlaylistAdapter)(playlistView.getAdapter());
        AudioItem item
                = ((adapter != null) ?
                        (AudioItem) adapter.getItem(trackIndex) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Audio629453.this, audioService.getClass());
            intent.putExtra("com.solretia.son.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached view makes the next updateSeekBar rewrite the title from the
            // service.
            trackTitleView = null;
            // While the service is bound, the seek bar is refreshed at once. Otherwise a new bind
            // lets onServiceConnected refresh it.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null)
                && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * ringtoneType here is a sound type, 1, 2 or 4, not a request code. The method checks for
     * mounted external storage, a playlist, a valid index, a track that is not a live stream and,
     * for ringtones, telephony, and shows a toast for each failure. Only then does it start
     * SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message
                                = getString(R.string.unable_to_set_live_stream,
                                            getSoundTypeLabel(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.solretia.son.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.solretia.son.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.solretia.son.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message
                    = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws for any value other than 1, 2 or 4, so callers must pass a mapped sound type rather
     * than a request code.
     */
    private String getSoundTypeLabel(int soundType) {
        int stringId;
        switch (soundType) {
            case 1:
                stringId = R.string.ringtone;
                break;
            case 2:
                stringId = R.string.notification_sound;
                break;
            case 4:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(stringId);
    }

    /**
     * Before Android 6.0, apps need no runtime grant to write system settings, so the method
     * returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * A missing telephony manager counts as having telephony. Only PHONE_TYPE_NONE means the
     * device has none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Makes the time visible again after stopping, so it is not left hidden halfway through a
     * blink.
     */
    private void stopTimeBlink()
    {
        if ((progressTicker != null) && (currentTimeView != null)) {
            progressTicker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Blinks the current time while playback is paused.

    private BlinkTimer progressTicker
            = new BlinkTimer(new Runnable() {
        // Each tick toggles the time view between visible and invisible. The first tick hides it,
        // because blinkVisible starts false.
        public void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }});

    // Updates the seek bar and current time once a second while playing.

    private Runnable progressRunnable = new Runnable() {
        // Reschedules itself one second later only while the service is playing, so a pause or
        // stop ends the loop. A position of -1 is passed to setProgress unchanged, and the text
        // shows 0:00.
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int trackPosition = audioService.getPosition();
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        setCurrentTime(TimeFormat.format(trackPosition));
                    }
                    else {
                        seekBar.setProgress(trackPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Fetches the seek bar again, then either syncs it with the service or resets all controls to
     * the no-track state. The sync covers maximum, progress, time texts, title, the seek listener
     * and the buttons, and it starts the progress loop if audio is playing. The reset branch needs
     * playlistView to exist.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)(findViewById(R.id.seekbar));
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the view was dropped, no title
                    // was set yet, or it shows the no-track text. A title set by a broadcast is
                    // kept otherwise.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    String position = "";
                    int trackPosition = audioService.getPosition();
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        position = TimeFormat.format(trackPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        position = "0:00";
                    }
                    setCurrentTime(position);
                    String trackLength = "";
                    int duration = audioService.getDuration();
                    // A duration of -1 shows as 0:00 here, although setMax above has already
                    // received -1.
                    if (duration != -1) {
                        trackLength = TimeFormat.format(duration);
                    }
                    else {
                        trackLength = "0:00";
                    }
                    setTotalTime(trackLength);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Set again on every call, replacing the previous listener.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // fromUser filters out the setProgress calls made by this class itself.
                        // Seeking happens only while the service holds this playlist, but the time
                        // text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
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
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                String title = getString(R.string.no_track);
                setTrackTitle(title);
                stopTimeBlink();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    // Connection to the AudioService.

    private ServiceConnection playbackConnection
            = new ServiceConnection() {
        // Keeps the service, syncs the controls, starts the blink if this playlist is paused and
        // reconciles playlists. It then runs any pending auto-play and refreshes the mode icons.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder)
        {
            // The binder must be a ServiceBinder. The service reference it yields is checked for
            // null below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateSeekBar();
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressTicker != null)
                    progressTicker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist audioClipsPlaylist = audioService.getPlaylist();
                // A service with no tracks receives the local playlist. A service holding the same
                // playlist keeps its own instance, which the activity and the adapter adopt. A
                // service holding a different playlist is left as it is.
                boolean hasTracks = (audioClipsPlaylist != null) && (audioClipsPlaylist.size() != 0);
                if (!hasTracks) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(audioClipsPlaylist)) {
                    playlist = audioClipsPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(audioClipsPlaylist);
                }
                // A selected track takes precedence over playing the first track. Either request
                // is consumed here, so it runs only once.
                if (autoPlayTrack >= 0) { // Auto-play selected track?
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) { // Auto-play first track?
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection
            = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder)
        {
            // Selects the shared cache file and merges the per-activity cache file into it. A new
            // sync task then starts on every connect.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio629453_cache.dat");
            prefetchTask = new CacheSyncTask();
            prefetchTask.activity = Audio629453.this;
            prefetchTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // Only the bound flag and serviceHolder are reset here; cacheService keeps its last
            // value.
            serviceHolder = null;
        }
    };

    // The text shown in the track title view.

    private String statusText;

    /*
     *
     * INTERFACE METHODS
     *
     */

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as -1 for a row that is no longer in the adapter, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        String id = getEventName();
        String category = getActivityTitleForAnalytics();
    }

    // The PlaylistAdapter.ContextMenuListener interface method.
    // Populate context menu with options for the current item.

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemId)
    {
        // The group id carries the action and the item id carries the playlist index, and
        // onContextItemSelected switches on the group. Groups 1 to 3 equal the request codes that
        // requestSoundPermission expects. The ringtone entry is offered only on devices with
        // telephony.
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
        }
    }

    // An item in the context menu is clicked. Handle these items here.

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item id -1 and unknown groups go to super. Every handled group returns true, even when
        // it did nothing, for example without a playlist.
        if (item.getItemId() != -1) {

            switch (item.getGroupId()) {
                case 6: { // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            // onPrepareDialog(3) reads this item and starts the lookup for it.
                            pendingInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 1: {
                    if (ringtoneMenuEnabled) {
                        // Write-settings access is obtained first, then storage permission, and
                        // the sound is set once both are granted.
                        if (canWriteSettings()) {
                            requestSoundPermission(1, item.getItemId());
                        }
                        else {
                            requestWriteSettingsPermission(1, item.getItemId());
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, item.getItemId());
                        }
                        else {
                            requestWriteSettingsPermission(2, item.getItemId());
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, item.getItemId());
                        }
                        else {
                            requestWriteSettingsPermission(3, item.getItemId());
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(item.getItemId());
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                // The fallback text is built from the name that AppColors.getName
                                // returns for the accent color.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppColors.getName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                }
                case 11: { // Play and download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null &&
                                audioItem.isCacheable() &&
                                !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator, so
                            // neither matches the other or one created earlier.
                            int requestId = IdGenerator.next();
                            boolean playing = false;
                            Playlist playlistToUse = playlist;
                            int trackIndex = item.getItemId();
                            String trackTitle = audioItem.title;
                            // This play intent is wrapped in a PendingIntent and handed to the
                            // cache service along with the download request. It carries the track,
                            // the playlist id, the manager prefix, the title and a pending load
                            // intent for the saved playlist.
                            Intent intent = new Intent("com.solretia.son.audio.action.PLAY",
                                    null, Audio629453.this, AudioService.class);
                            intent.putExtra("com.solretia.son.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
                            if (playlistToUse != null)
                                intent.putExtra("com.solretia.son.extra.PLAYLIST_ID", playlistToUse.id);
                            intent.putExtra("com.solretia.son.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio629453_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                intent.putExtra("com.solretia.son.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Audio629453_PlaylistManager.createLoadIntent(Audio629453.this,
                                    "Audio629453_playlist.json");
                            PendingIntent loadResult = PendingIntent.getService(Audio629453.this,
                                    IdGenerator.next(), loadIntent, 0);
                            intent.putExtra("com.solretia.son.extra.PLAYLIST_LOAD_INTENT", loadResult);
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, intent, 0);
                            if (autoPlayIntent != null) {
                                // With the cache service bound, the download is requested
                                // directly. Otherwise an intent starts the service with the same
                                // URI, the auto-play flag and the pending intent.
                                if (cacheService != null) {
                                    cacheService.requestDownload(audioItem.uri, playing, true, autoPlayIntent);
                                }
                                else {
                                    intent = new Intent("com.solretia.son.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.solretia.son.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.solretia.son.extra.AUTOPLAY", true);
                                    intent.putExtra("com.solretia.son.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }
                                String id = getEventName();
                                String category = getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: { // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null &&
                                audioItem.isCacheable() &&
                                !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.solretia.son.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.solretia.son.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.solretia.son.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: { // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both start the selected track through playTrack.
                case 14:
                case 15: {
                    playTrack(item.getItemId());
                    String id = getEventName();
                    String category = getActivityTitleForAnalytics();
                    break;
                }
                case 16: { // Pause
                    if (audioService != null) {
                        // Pause and stop act only when the service holds this playlist and the
                        // selected row is its current track.
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(item.getItemId())) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, Audio629453.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: { // Stop
                    if (audioService != null) {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(item.getItemId())) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, Audio629453.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Sets the stored cache value of the row's key to 0. When the row is the current
                // track of the service's playlist, playback also seeks to the start. The list
                // redraws only if something was reset.
                case 18: { // Reset the stored cache value
                    if (audioService != null && playlist != null) {
                        boolean notify = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId())) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemValue(playlist.getItemKey(item.getItemId()), 0);
                            }
                            notify = true;
                        }
                        else if (cacheService != null) {
                            String url = playlist.getItemKey(item.getItemId());
                            cacheService.setItemValue(url, 0);
                            notify = true;
                        }
                        if (notify) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Deletes through the bound cache service, or through a DELETE intent when it is
                // not bound.
                case 19: { // Delete downloaded file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.solretia.son.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.solretia.son.extra.FROM_URI", audioItem.uri);
                                startService(intent);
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
     * For title "Song", album "LP", no artist and year "1999", this gives "Song (LP, 1999)". With
     * hasUrl the URL follows after a space. Without a title the URL alone is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Example with an artist and a year but no album: title "Song", artist "Band",
                // year "1999" gives "Song (Band, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle = item.title + " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    }
                    else {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                else {
                    trackTitle = item.title;
                }
                if (item.hasUrl()) {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                trackTitle = item.uri;
            }
        }
        // The result is always wrapped in the listening_to format, even when trackTitle stays
        // empty.
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Updates the controls from the playback service's local broadcasts. Every broadcast is
     * ignored while the service holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;
            if ("com.solretia.son.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.solretia.son.extra.STATE");
                intent.getIntExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state
                        = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is being prepared: the title comes from the service, pause is
                    // shown, the blink stops and the time resets to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    // The pause button is replaced by play, and the current time starts blinking.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (progressTicker != null)
                            progressTicker.start();
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null)
                            seekBar = (SeekBar) (findViewById(R.id.seekbar));
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // An empty title or the no-track text is kept. Any other title is cleared.
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {

                        }
                        else
                            setTrackTitle("");
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the list, which needs playlistView to exist.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.solretia.son.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int playPosition = intent.getIntExtra("com.solretia.son.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(playPosition);
                    String currentPosition = TimeFormat.format(playPosition);
                    setCurrentTime(currentPosition);
                }
            }
            else if ("com.solretia.son.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.solretia.son.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    // While stopped, the new text becomes empty whenever the view shows something
                    // other than the no-track text, which matches the Stopped case above.
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            }
            else if ("com.solretia.son.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.solretia.son.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.solretia.son.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }


    private void setCurrentTime(String value) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(value);
    }

    private void setTotalTime(String value) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(value);
    }

    private void setTrackTitle(String value) {
        // Recorded even when the view is missing, because updateSeekBar and the receiver compare
        // against it.
        statusText = value;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(value);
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

    // Hands the given playlist to the service, keeping the service's current track.

    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // When the service's playlist is not equal to the local playlist but isSamePlaylist
        // matches it to newPlaylist, the service's current track is located in newPlaylist before
        // the handover. A service playlist that is a different playlist makes the method return
        // without touching the service. The service's playback state is copied in any case.
        if (audioService != null && newPlaylist != null) {
            Playlist audioClipsPlaylist = audioService.getPlaylist();
            if (audioClipsPlaylist != null) {
                Playlist.prepare();
                if (!audioClipsPlaylist.isEqualTo(playlist)) {
                    if (!audioClipsPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int index = audioClipsPlaylist.getCurrentIndex();
                    // The service playlist's current index is reused only if it points at the
                    // service's current item. Otherwise the item is searched by identity, then by
                    // URL. Example: the index is 4, but the current item sits at position 7 of
                    // newPlaylist, so 7 is used.
                    if (index == -1 || !AudioItem.areSame(audioClipsPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1)
                                index = newPlaylist.indexOfUrl(currentTrack.uri);
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist replaces the local
     * one, takes the saved modes and goes to the service. A missing saved playlist triggers
     * expansion, and an expansion error ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solretia.son.Audio629453.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced. It is true when the service has
                // no playlist or holds the same playlist as the old local one.
                boolean playingThisPlaylist = (audioService != null)
                            && (audioService.getPlaylist() == null
                                    || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist
                        = Audio629453_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is written back to the JSON file at once.
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Also refreshes the play and pause buttons for the new playlist.
                    updateSeekBar(); // Update play/pause button states.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressTicker != null)
                            progressTicker.start();
                    }
                }
            }
            else if ("com.solretia.son.Audio629453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved, so the playlist is built from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.solretia.son.Audio629453.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = (audioService != null)
                            && (audioService.getPlaylist() == null
                                    || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist
                        = Audio629453_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not the expanded playlist was available.
                stopRefreshAnimation();
            }
            else if ("com.solretia.son.Audio629453.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.solretia.son.Audio629453.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.solretia.son.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must name a PlaylistStatus constant, otherwise valueOf
                    // throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    private void refreshPlaylistView() {

        if (playlistView == null)
            return;

        // Create the adapter on first use, otherwise hand it the new playlist.

        if (playlistView.getAdapter() == null) {
            // The activity serves as context, click listener and context menu listener for the
            // adapter.
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio629453));
        }
        else {
            PlaylistAdapter adapter
                    = (PlaylistAdapter)(playlistView.getAdapter());
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Runs after the adapter has its data, so the saved row exists to scroll to.
        restoreListPosition();

        // Auto-play runs here only while the service is bound; before that, onServiceConnected
        // handles the same requests.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) { // Auto-play selected track?
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play fires only while the service is stopped, or paused on another
                // playlist. The selected-track request is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) { // Auto-play first track?
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
                    playTrack(0);
            }
            else {
                // With nothing pending there is no flag to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    // OVERRIDDEN GENERIC ANDROMO METHODS

    @Override
    protected boolean isParentReachable()
    {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        // Every instance of this activity uses the shared audio_main layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String         getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio629453_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
 
    @Override
    public String[]     getParentClassNamesArray()
    {
        // Names of the classes that can act as parent of this activity, read from a resource
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // ACTIVITY CALLBACK OVERRIDES

    @Override
    public void     onCreate(Bundle savedInstanceState)
    {
        Intent intent;
        boolean loadTrackInfo = false;

        // The base class must run first so the layout exists for the findViewById calls below.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Initialize toolbar.

        setToolbarTitle(R.string.Audio629453_activity_title);

        // Display control buttons.

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id declared in its own layout.
            musicControls.setInflatedId(View.NO_ID);
            View controls = musicControls.inflate();
            if (controls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        playButton = (ImageButton)(findViewById(R.id.play));
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton)(findViewById(R.id.pause));
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)(findViewById(R.id.prev));
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)(findViewById(R.id.next));
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)(findViewById(R.id.indicator_shuffle));
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)(findViewById(R.id.indicator_repeat));
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Fetch the RecyclerView from the layout and initialize it.

        playlistView = (RecyclerView)(findViewById(R.id.recycler));
        // The list must exist before any call to refreshPlaylistView or updateSeekBar, since both
        // use it without a null check.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppColors.getDefault(this);

        // Restore any previous state.

        if (savedInstanceState != null) {
            // Restores the dialog fields, the title and the refresh flags saved by
            // onSaveInstanceState.
            showingTrackInfo
                = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An unfinished lookup is resumed, and it also forces a fresh playlist load below.
            loadTrackInfo = (pendingInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        // Extras are read only on a fresh start, so recreation after rotation does not auto-play
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the Playlist Manager service is loading or expanding the
        // playlist, we need to wait for completion.

        if (!Audio629453_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio629453_track_types,
                    R.array.Audio629453_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 forces a fresh load when the info dialog is open or pending; otherwise a saved
                // file up to 86400000 ms, one day, old is accepted.
                long maxFileAge
                        = (showingTrackInfo ||
                        loadTrackInfo) ?
                        0L : 86400000L;
                loadPlaylist(maxFileAge);
            }
            else {
                // Without expansion the playlist is built directly from the four resource arrays,
                // with no round trip through the service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio629453/playlist_1075169_794668_629453";
                expander = expander.withResources(this,
                        R.array.Audio629453_track_files,
                        R.array.Audio629453_track_titles,
                        R.array.Audio629453_track_descriptions,
                        R.array.Audio629453_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // The running load or expansion will broadcast its result, so the activity only
            // restores the flags and, if expanding, the animation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio629453_track_types,
                        R.array.Audio629453_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio629453_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust music volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }
        // No swatch color is known yet. onToolbarSwatchReady applies the colors again once it
        // arrives.
        applyThemeColors(-1);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void            onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Save state.

        if (pendingInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live only while the info dialog is showing. Otherwise it is
        // not saved, and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView
                    = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void             onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Dialog 2 shows the track information, dialog 3 the progress while it is retrieved.

    @Override
    protected Dialog         onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater li = LayoutInflater.from(Audio629453.this);
                // Inflated again for each new dialog 2, replacing the view that onPrepareDialog
                // and onSaveInstanceState use.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder
                        = new AlertDialog.Builder(Audio629453.this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onSaveInstanceState from restoring an
                                // open dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case 3: {
                dialog = new ProgressDialog(Audio629453.this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup. Without a running task
                        // the dialog simply closes and stays cached.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }});
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean     onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is shown as an always-visible action with the share icon, or removed when
        // the share button is disabled.
        if (shareButtonEnabled) {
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
        // refreshMenuItem is set here, and a refresh requested before the menu existed is started
        // now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean     onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        // The shuffle cases leave handled false, so super.onOptionsItemSelected still receives
        // them. The repeat cases count as handled only when a playlist exists.
        switch (item.getItemId()) {
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                String id = getEventName();
                String category = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio629453.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                // The service's now-playing text comes first, then the URL after a space when the
                // item has one. Example: text "Song" with a URL gives the listening_to text for
                // "Song", a space and the URL. Without a track, the playlist's current item is
                // used, and the app-name fallback covers empty results.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, trackTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasUrl()) {
                            if (shareText.length() > 0)
                                shareText += " ";
                            shareText += currentItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to,
                            AppColors.getName(this, accentColor));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
        }
        if (handled)
            return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // For each section, heading, line and text are shown when the field has text and hidden
        // otherwise. A missing title shows the no-title string.
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title = getString(R.string.track_has_no_title);
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    }
                    titleView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after layout has measured the new
                            // description.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // Chooses how to look up the pending item: stream metadata for live streams, an asset
            // descriptor for packaged assets, and a URL lookup otherwise. Every path ends in
            // showTrackInfo, which removes this dialog.
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String url = item.uri;
                    // A stream whose last lookup failed skips the network and shows the basic info
                    // at once.
                    if (hasNewHtml(url)) {
                        pendingInfoItem = item;
                        StreamInfoLoader.FetchListener listener = new StreamInfoLoader.FetchListener() {

                            @Override
                            public void onInfoLoaded(ShoutcastInfo info) {
                                // A null result is replaced by the empty sentinel, so
                                // showTrackInfo shows no stream section.
                                showTrackInfo(item, (info != null) ? info : ShoutcastInfo.empty());
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only errors -3 and -1 mark the URL as bad; other errors leave
                                // lastHtml unchanged.
                                if (code == -3 || code == -1)
                                    lastHtml = url;
                            }
                        };
                        StreamInfoLoader loader = new StreamInfoLoader(listener);
                        infoTask = loader;
                        loader.execute(new String[] { url });
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingInfoItem = item;
                    TrackInfoListener listener = new Audio629453TrackInfoCallback(this, item);
                    // Asset paths are resolved relative to the playlist folder when one is set.
                    // Example: folder "music" and uri "a.mp3" give "music/a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        infoTask = assetTask;
                        try {
                            String fromUri = item.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder))
                                fromUri = folder + "/" + fromUri;
                            // openFd throws IOException, for example for a missing asset. The
                            // catch then shows basic info instead.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fromUri) });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        UrlMetadataTask urlTask = new UrlMetadataTask(listener);
                        infoTask = urlTask;
                        urlTask.execute(new String[] { item.uri });
                    }
                }
            }
            else {
                // With no pending item, dialog 3 is removed on the next loop pass rather than
                // during its own preparation.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * The title text color becomes the controls' background, and the status bar color becomes the
     * accent passed to applyThemeColors. Either value is -1 when it is unknown.
     */
    @Override
    protected void        onToolbarSwatchReady(int titleTextColor, int statusBarColor)
    {
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(statusBarColor);
    }

    @Override
    public void onStart()
    {
        IntentFilter intentFilter;

        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Connect to the play service.

        if (!serviceBound && !bindRequested) {
            // One flag covers both binds, so the cache service is bound and unbound together with
            // the playback service.
            bindRequested = true;
            Intent intent = new Intent("com.solretia.son.audio.action.START",
                                        null, this, AudioService.class);
            intent.putExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection,
                    Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if it is not already held. onStop unregisters it and
        // sets the field to null so the next start registers it again.
        if (audioReceiver == null) {
            intentFilter = new IntentFilter("com.solretia.son.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.solretia.son.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.solretia.son.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.solretia.son.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.solretia.son.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            intentFilter = new IntentFilter("com.solretia.son.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.solretia.son.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            intentFilter = new IntentFilter("com.solretia.son.Audio629453.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.solretia.son.Audio629453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.solretia.son.Audio629453.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.solretia.son.Audio629453.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.solretia.son.Audio629453.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Resets the controls until the service connects; onServiceConnected syncs them again.
        updateSeekBar();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saving here keeps the list position even if the activity is killed later.
        saveListPosition();
        configRetained = false;
    }

    // Refresh the playlist with newly downloaded and saved copy.

    @Override
    protected void onRestart()
    {
        // On returning, an expanded playlist is expanded again, and a saved one is reloaded if it
        // is at most a day old.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status
                    = Audio629453_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set only when the activity is being recreated for a configuration change; onPause resets
        // it.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saves the playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio629453_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (prefetchTask != null) {
            prefetchTask.cancel(true);
            prefetchTask = null;
        }

        // A requested bind is undone too, whether or not it has connected yet. Both flags are
        // reset together so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are dropped so callbacks arriving after stop find null and look them up again
        // on return.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void     onDestroy()
    {
        // Cancels any lookup and stops the blink, so no callback touches the destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        if (progressTicker != null)
        {
            progressTicker.stop();
        }
        super.onDestroy();
    }

    /*
     *
     * ONCLICKLISTENER INTERFACE METHODS
     *
     */

    @Override
    public void onClick(View view)
    {
        int id;

        if (view == null)
            return;
        id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The service receives the local playlist and plays from its current index, or
                // from 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, Audio629453.this, audioService.getClass());
                intent.putExtra("com.solretia.son.extra.TRACK_INDEX",
                        (playlist != null ?
                                playlist.getCurrentIndex() : 0));
                intent.putExtra("com.solretia.son.extra.PLAYER_TYPE", 0);
                startService(intent);
                String id2 = getEventName();
                String category = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, Audio629453.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, Audio629453.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // While the service holds this playlist, it moves to the previous track. Otherwise
            // only the local current index moves and the list redraws.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(),
                                                    null, Audio629453.this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, Audio629453.this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The current mode comes from the preferences, so the toggle also works before the
            // playlist loads.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }

        else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 map to sound types 1, 2 and 4, as in requestSoundPermission.
        // Codes not used here go to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, 1);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, 2);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared after every result, granted or not.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the content ad again into the same layout as onCreate does.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the write-settings screen. If the grant now exists and a
        // request is pending, the storage permission step follows; otherwise the pending fields
        // are cleared.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingSoundType != -1 && pendingTrackIndex != -1)
                        requestSoundPermission(pendingSoundType, pendingTrackIndex);
                } else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Display rotation at creation time.

    private int rotation = -1;

    // Track to play automatically, -1 for none.

    private int autoPlayTrack = -1;

}
