/*
 * Plays a playlist's tracks through one MediaPlayer wrapped in a PlaybackController, driven both
 * by start-command actions and by direct calls from bound screens. A track is opened from an
 * asset, from a downloaded file of the bound cache service, or from its URL. It is prepared
 * asynchronously, then seeked and started only once audio focus is granted. Every change of state,
 * title, track, position or error goes out as a local broadcast. A play request for a playlist the
 * service doesn't hold waits in pendingPlay until onPlaylistLoaded brings that playlist in on the
 * main thread. The foreground notification is refreshed at each step and removed on stop.
 */
package com.solretia.son;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a {@link MediaPlayer}. The screens bind it, hand it their
 * playlist and start it with its actions; it reports its state to them with local broadcasts and
 * keeps a notification while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lies between open and onPrepared; hasTrack counts only Playing and Paused.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    enum AudioFocusState { NoFocus, Focused }

    private static final String ACTION_PLAY = "com.solretia.son.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.solretia.son.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.solretia.son.audio.action.STOP";
    private static final String ACTION_SKIP = "com.solretia.son.audio.action.SKIP";
    private static final String ACTION_REWIND = "com.solretia.son.audio.action.REWIND";
    private static final String EXTRA_TRACK_INDEX = "com.solretia.son.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.solretia.son.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.solretia.son.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.solretia.son.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = "com.solretia.son.extra.TITLE";
    private static final String EXTRA_IGNORE_PAUSE_IF_STOPPED = "com.solretia.son.extra.IGNORE_PAUSE_IF_STOPPED";
    private static final String EXTRA_STATE = "com.solretia.son.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.solretia.son.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.solretia.son.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.solretia.son.extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = "com.solretia.son.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.solretia.son.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.solretia.son.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.solretia.son.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.solretia.son.broadcast.ERROR";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' calls. Read and written on the main thread. */
    private static AudioService instance;
    /**
     * Posts onPlaylistLoaded's work to the main thread, where instance and pendingPlay are
     * touched.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Where a track opened next starts, in ms. */
    public int startIndex;
    /** When set, the track last stopped starts again where it was stopped. */
    private boolean autoPlay;

    /**
     * Each write goes through setPlaybackState so screens are told.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Null when no track is open; release() and open() replace it.
     */
    PlaybackController playbackController;
    AudioFocusListener focusListener = new AudioFocusListener();
    /**
     * Changes only when a request or abandon succeeds, or when the listener reports a change.
     */
    AudioFocusState audioFocusState = AudioFocusState.NoFocus;

    private LocalBroadcastManager broadcastManager;
    private AudioFocusRequest focusRequest;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean streaming;
    private int playerType;
    /** The position the prepared track seeks to before it starts. */
    private int startPosition;
    /**
     * Saved by stop while a track is loaded; open resumes from it only with autoPlay set and the
     * same track.
     */
    private int stoppedPosition;
    /** Set while playback waits for audio focus to come back. */
    private boolean pausedForFocus;
    /** A play request that waits for its playlist to be loaded. */
    private Intent pendingPlay;
    /** The audio cache once bound: a downloaded track plays from its file. */
    private ServiceHolder cacheService;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Until this runs, cacheService is null and open streams every non-asset track from
            // its URL.
            cacheService = (ServiceHolder)((ServiceBinder)binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Headphones unplugged: pause rather than play through the speaker.
            pause(true);
        }
    };

    /**
     * A playlist manager has loaded a playlist. Called on the manager's worker thread; a play
     * request that waits for this playlist runs on the main thread.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // The manager calls this from its worker thread, so the work is posted; a service already
        // destroyed (instance null) ignores the playlist.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.playPending(playlist);
                }
            }
        });
    }

    /**
     * A playlist manager has expanded a playlist; it passes the playlist from before the
     * expansion. A screen hands the expanded list over with setPlaylist, so the service keeps
     * what it plays.
     */
    public static void onPlaylistExpanded(Playlist source) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy only if it still points at this service, so a newer
        // instance is not wiped out.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The channel must exist before setNotificationText builds notifications on CHANNEL_ID.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        // Registered here and unregistered in onDestroy, so it is live for the whole service
        // lifetime.
        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(noisyReceiver);
        unbindService(cacheConnection);
        // The player is released and focus given up before instance is cleared.
        release();
        resumeOnFocusGain();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent (a sticky restart) and unknown actions are ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(intent.getBooleanExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, false));
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // Sticky only while a track is loaded or preparing. Once stop() leaves the state Stopped,
        // START_NOT_STICKY keeps the system from restarting the service.
        return playbackState == PlaybackState.Stopped ? getNonStickyMode() : getStickyMode();
    }

    /**
     * Plays TRACK_INDEX of the playlist (its current index when there is none). The track that is
     * loaded goes on: resumed when paused. When the intent names a playlist (PLAYLIST_ID) that
     * the service does not hold, the request waits: PLAYLIST_LOAD_INTENT has the playlist manager
     * load it, and onPlaylistLoaded plays the track. TITLE is shown meanwhile.
     */
    void play(Intent intent) {
        // Kept for broadcastState, so screens can tell which player the state belongs to.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A request naming another playlist, or coming before any playlist is held, waits; a later
        // request replaces any earlier one still waiting.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlay = intent;
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                setNowPlayingText(title);
            }
            // With no load intent, the request waits until some other load delivers a playlist
            // with this id.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    broadcastError(e.toString());
                }
            }
            return;
        }
        // A track asked for since replaces a request still waiting for its playlist.
        pendingPlay = null;
        // No playlist handed over yet by setPlaylist or a load: nothing to play.
        if (playlist == null) {
            return;
        }
        // With no TRACK_INDEX the playlist's current index is played, e.g. resuming from a
        // notification.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        AudioItem item = playlist.getItem(index);
        // An index the playlist gives no item for leaves the service unchanged.
        if (item == null) {
            return;
        }
        // The index is stored before opening, so next and rewind move from here.
        playlist.setCurrentIndex(index);
        // hasTrack is false while Preparing, so asking again for a track still preparing reopens
        // it from the start.
        if (hasTrack() && AudioItem.areSame(item, currentItem)) {
            playIfPaused(intent);
        } else {
            open(item);
        }
    }

    private void playPending(Playlist loaded) {
        // Only a playlist whose id equals the waiting request's PLAYLIST_ID is taken; others are
        // ignored.
        if (pendingPlay != null && loaded != null && loaded.id != null &&
                loaded.id.equals(pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID))) {
            Intent intent = pendingPlay;
            // Cleared before play, and playlist replaced first, so play now finds the ids equal
            // and plays instead of waiting again.
            pendingPlay = null;
            playlist = loaded;
            play(intent);
        }
    }

    /** Plays the URL in the intent's data, titled TITLE. */
    void playUrl(Intent intent) {
        // A one-off item outside the playlist, typed FILE, so a downloaded copy in the cache is
        // played if its uri matches.
        open(new AudioItem(intent.getStringExtra(EXTRA_TITLE), intent.getDataString(), null,
                AudioItem.TrackType.FILE));
    }

    /**
     * Opens a track and prepares it: an asset of the playlist's folder, a downloaded file of the
     * cache, else its URL (a remote file or a live stream). onPrepared starts it.
     */
    private void open(AudioItem item) {
        // Computed before currentItem is replaced, since the same-track test compares against the
        // old item. E.g. autoPlay on, same track, stopped at 42000 ms: the new player starts at
        // 42000.
        int start = autoPlay && AudioItem.areSame(item, currentItem) ? stoppedPosition : startIndex;
        // Only one player exists at a time: the previous one is released before a new one is
        // built.
        release();
        currentItem = item;
        streaming = false;
        MediaPlayer player = new MediaPlayer();
        player.setAudioAttributes(getAudioAttributes());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset uris are relative to the held playlist's folder.
                AssetFileDescriptor fd = getAssets().openFd(Playlist.assetPath(playlist.folder, item.uri));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor can be closed once the player has taken its offset and length.
                fd.close();
            } else if (item.isCacheable() && cacheService != null && cacheService.isDownloaded(item.uri)) {
                player.setDataSource(cacheService.getItemPath(item.uri));
            } else {
                // Remote files that aren't cached and live streams both land here; only this
                // branch counts as streaming.
                player.setDataSource(item.uri);
                streaming = true;
            }
        } catch (IOException e) {
            // The unprepared player is dropped and fail() stops the service and reports the
            // message.
            player.release();
            fail(e.toString());
            return;
        }
        // The second argument says whether the source is not a live stream.
        playbackController = new PlaybackController(player, !item.type.isLiveStream());
        startPosition = start;
        // A null or empty title falls back to the uri, so the notification and screens always show
        // something.
        String title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        setNowPlayingText(title);
        // State, track-changed broadcast and notification all go out before prepareAsync;
        // onPrepared continues once the source is ready.
        setPlaybackState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setNotificationText(title);
        onSourceChanged(title);
        player.prepareAsync();
    }

    private void release() {
        if (playbackController != null) {
            playbackController.release();
            playbackController = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playing is set before focus is checked; notifyPlaybackReady may turn it into Paused.
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        notifyPlaybackReady();
    }

    /**
     * The track is ready and the state says Playing: seek to its start position and start it once
     * audio focus is held. Without focus it waits, paused, for the focus to be granted.
     */
    void notifyPlaybackReady() {
        // Seeks only to a positive start on a seekable source; a live stream always starts where
        // the stream is.
        if (startPosition > 0 && playbackController.supports(PlaybackController.PlaybackAction.SEEK_TO)) {
            playbackController.seekTo(startPosition);
        }
        // Reset so a later resume through playIfPaused does not jump back to the start position.
        startPosition = 0;
        // Requests focus if not held; the result decides below between starting and waiting.
        pauseOnFocusLoss();
        if (audioFocusState == AudioFocusState.Focused) {
            playbackController.start();
        } else {
            // Marks the wait, so an AUDIOFOCUS_GAIN in the listener resumes playback.
            pausedForFocus = true;
            setPlaybackState(PlaybackState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The hook runs before next may open another track or stop.
        onPlaybackCompleted();
        next(true);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + ", " + extra);
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void fail(String message) {
        // Stopping first means screens get the Stopped state before the error message.
        stop();
        broadcastError(message);
    }

    /**
     * Pauses a playing track. A stopped service reports its state again, unless ignoreIfStopped.
     */
    void pause(boolean ignoreIfStopped) {
        // Only a Playing track pauses; Preparing and Paused are left as they are.
        if (playbackState == PlaybackState.Playing) {
            playbackController.pause();
            setPlaybackState(PlaybackState.Paused);
            setNotificationText(getTitle());
        } else if (playbackState == PlaybackState.Stopped && !ignoreIfStopped) {
            // Lets a screen that asks to pause a stopped service learn its state.
            broadcastState();
        }
    }

    void pauseIfPlaying() {
        pause(true);
    }

    /** Resumes a paused track. */
    void playIfPaused(Intent intent) {
        // Only a Paused track resumes; in other states the call does nothing.
        if (playbackState == PlaybackState.Paused) {
            // Cleared so a focus gain does not resume again once the user has resumed.
            pausedForFocus = false;
            setPlaybackState(PlaybackState.Playing);
            setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
            // Focus is asked for again; if refused, the track goes back to Paused and waits.
            notifyPlaybackReady();
        }
    }

    /** Releases the player, clears the now-playing text, gives up focus and the notification. */
    void stop() {
        if (hasTrack() && playbackController != null) {
            // Saved before release, while the controller still answers, for a later autoPlay
            // resume.
            stoppedPosition = playbackController.getPosition();
        }
        release();
        setPlaybackState(PlaybackState.Stopped);
        setNowPlayingText("");
        // Gives up audio focus if held.
        resumeOnFocusGain();
        stopForeground(STOP_FOREGROUND_REMOVE);
        // The service ends only once no screen is still bound to it.
        stopSelf();
    }

    /** Plays the next track of the playlist. */
    void skip() {
        next(false);
    }

    /** Plays the previous track of the playlist. */
    void rewind() {
        // No bound check here: the playlist's previous() decides where the index goes.
        if (playlist != null && playlist.size() > 0) {
            playlist.previous();
            open(playlist.getCurrentItem());
        }
    }

    /**
     * Plays the next track, which the playlist's order (shuffled or not) gives. At the end of the
     * list ALL_TRACKS wraps to the first track, and the other modes stop. A track that ends under
     * ONE_TRACK plays again.
     */
    private void next(boolean completed) {
        // An empty or missing playlist ends playback.
        if (playlist == null || playlist.size() == 0) {
            stop();
            return;
        }
        // Under ONE_TRACK a completed track skips the advance and the current item is reopened. A
        // skip always advances.
        if (!completed || playlist.repeatMode != Playlist.RepeatMode.ONE_TRACK) {
            // E.g. five tracks, index 4, repeat OFF: playback stops; under ALL_TRACKS it advances.
            if (playlist.getCurrentIndex() >= playlist.size() - 1 &&
                    playlist.repeatMode != Playlist.RepeatMode.ALL_TRACKS) {
                stop();
                return;
            }
            // Completion and skip both advance with the MANUAL reason.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        }
        open(playlist.getCurrentItem());
    }

    /** Moves a loaded track to position ms, where the source can seek. */
    public void seekTo(int position) {
        // Ignored while preparing or stopped, and on sources that can't seek.
        if (hasTrack() && playbackController.supports(PlaybackController.PlaybackAction.SEEK_TO)) {
            playbackController.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
            onPositionChanged(getTitle(), position);
        }
    }

    /** Changes the state, tells the screens and calls the hook of the new state. */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        // Screens are told before the subclass hook runs.
        broadcastState();
        switch (state) {
        case Playing:
            onPlaybackStarted();
            break;
        case Paused:
            onPlaybackPaused();
            break;
        case Stopped:
            onPlaybackStopped();
            break;
        default:
            break;
        }
    }

    private void broadcastState() {
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, playbackState.name());
        // Carries the player type of the last play request along with the state.
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    /**
     * Also backs getTitle, which the notification texts are built from.
     */
    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast gets CATEGORY_DEFAULT added here.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shows text in the service's ongoing notification, which keeps the service in the
     * foreground. A tap opens the screen of the playlist.
     */
    void setNotificationText(String text) {
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(text)
                .setOngoing(true)
                .setShowWhen(false);
        // Without an owner class the notification has no tap action.
        if (playlist != null && playlist.ownerClassName != null) {
            Intent intent = new Intent().setClassName(this, playlist.ownerClassName);
            intent.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // The same id every time, so each call replaces the notification; the first call, from
        // open, puts the service in the foreground.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    AudioFocusRequest getAudioFocusRequest() {
        // Built once and reused, so abandonFocus hands the system the same request that
        // requestFocus used.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return focusRequest;
    }

    /** Despite its name, requests audio focus when it is not held. */
    void pauseOnFocusLoss() {
        // A refused request leaves the state NoFocus, so notifyPlaybackReady waits paused.
        if (audioFocusState != AudioFocusState.Focused &&
                focusListener.requestFocus(getAudioFocusRequest())) {
            audioFocusState = AudioFocusState.Focused;
        }
    }

    /** Despite its name, gives audio focus up when it is held. */
    void resumeOnFocusGain() {
        // A failed abandon leaves the state Focused.
        if (audioFocusState == AudioFocusState.Focused &&
                focusListener.abandonFocus(getAudioFocusRequest())) {
            audioFocusState = AudioFocusState.NoFocus;
        }
    }

    int getStickyMode() {
        return START_STICKY;
    }

    int getNonStickyMode() {
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getSkipAction() {
        return ACTION_SKIP;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    /**
     * Next and previous are aliases for skip and rewind.
     */
    public String getNextAction() {
        return getSkipAction();
    }

    public String getPrevAction() {
        return getRewindAction();
    }

    /** Keeps the caller's instance: the screen and the service share one playlist. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The track last opened, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    String getTitle() {
        return nowPlayingText;
    }

    public String getNowPlayingText() {
        return getTitle();
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** True when a track is prepared, so its position and duration are known. */
    public boolean hasTrack() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    /** True when the track comes from the network rather than from the assets or the cache. */
    public boolean isStreaming() {
        return streaming;
    }

    /** The position in ms, or -1 with no track. */
    public int getPosition() {
        // Also -1 while preparing, since hasTrack is false then.
        return hasTrack() ? playbackController.getPosition() : -1;
    }

    /** The length in ms, or -1 with no track or for a live stream. */
    public int getDuration() {
        return hasTrack() ? playbackController.getDuration() : -1;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, OFF and SEQUENTIAL are reported.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Read by open: with it set, reopening the track last stopped resumes at stoppedPosition
     * instead of startIndex.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Empty hooks for subclasses; they run on the main thread after the matching broadcast.
     */
    protected void onPositionChanged(String title, long position) {
    }

    protected void onSourceChanged(String title) {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStarted() {
    }

    protected void onPlaybackCompleted() {
    }

    /**
     * Requests and gives up audio focus for the service, and pauses and resumes it as other apps
     * take the focus and give it back.
     */
    class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

        private AudioManager getAudioManager() {
            return (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        }

        boolean requestFocus(AudioFocusRequest request) {
            // Succeeds only when the system grants the request at once.
            return getAudioManager().requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /** Before Android O. */
        @SuppressWarnings("deprecation")
        boolean requestFocus(int durationHint) {
            return getAudioManager().requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint) ==
                    AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return getAudioManager().abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /** Before Android O. */
        @SuppressWarnings("deprecation")
        boolean abandonFocus() {
            return getAudioManager().abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /** A lasting loss pauses; a short one pauses until the focus comes back. */
        @Override
        public void onAudioFocusChange(int focusChange) {
            // A gain resumes only a pause the focus caused, not one the user asked for.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                audioFocusState = AudioFocusState.Focused;
                if (pausedForFocus) {
                    playIfPaused(null);
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                audioFocusState = AudioFocusState.NoFocus;
                // After a lasting loss, a later gain must not resume playback on its own.
                pausedForFocus = false;
                pause(true);
            } else if (isPlaying()) {
                // Transient losses, ducking included, pause a playing track and mark it for resume
                // on gain.
                pausedForFocus = true;
                pause(true);
            }
        }
    }
}
