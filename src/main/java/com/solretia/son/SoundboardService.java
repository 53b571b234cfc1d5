package com.solretia.son;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * An {@link AudioService} that handles audio playback for the soundboard.
 */
public class SoundboardService extends AudioService {

    /** The audio focus request, built on first use. */
    protected AudioFocusRequest audioFocusRequest = null;
    /**
     * Pauses playback when the audio becomes noisy.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the noisy-audio action is acted on; other broadcasts reaching this receiver are
            // ignored.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // The intent is passed straight to onStartCommand on this instance rather than
                // sent through the system, so it goes through the same PAUSE branch as an external
                // request.
                Intent i = new Intent("com.example.son.soundboard.action.PAUSE", null, context,
                        AudioService.class);
                // don't pause if already stopped
                i.putExtra("com.example.son.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(i, 0, 0);
            }
        }
    };

    /**
     * Starts playing the audio given by the intent, restarting from the
     * beginning if audio is already playing.
     *
     * @param intent the play intent
     */
    @Override
    final void play(Intent intent) {
        // rewind to the start if playing
        if (playbackState == PlaybackState.Playing &&
                playbackController != null &&
                playbackController.supports(PlaybackController.PlaybackAction.SEEK_TO)) {
            // When a sound is played while one is already playing and seeking is supported,
            // playback is moved to position 0 before the new play request is handled.
            playbackController.seekTo(0);
        }
        super.play(intent);
    }

    @Override
    protected final void onPositionChanged(String title, long position) {
    }

    /** @return {@link android.app.Service#START_STICKY} */
    @Override
    final int getStickyMode() {
        return Service.START_STICKY;
    }

    /** @return {@link android.app.Service#START_NOT_STICKY} */
    @Override
    final int getNonStickyMode() {
        return Service.START_NOT_STICKY;
    }

    @Override
    protected final void onSourceChanged(String title) {
    }

    @Override
    public final String getPlayAction() {
        return "com.example.son.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.example.son.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.example.son.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.example.son.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.example.son.soundboard.action.REWIND";
    }

    /**
     * Returns the {@link AudioFocusRequest} used on
     * {@link android.os.Build.VERSION_CODES#O} and later to gain or abandon audio
     * focus. If {@link #audioFocusRequest} is null, it is built first.
     *
     * @return the {@link AudioFocusRequest} for
     * {@link android.os.Build.VERSION_CODES#O} and later
     */
    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        // Built once and cached, so every request and abandon on Android O and later passes the
        // same AudioFocusRequest instance.
        if (audioFocusRequest == null) {
            // Asks for transient focus that others may duck under, accepts a delayed grant, and
            // asks to be paused instead of ducked.
            audioFocusRequest = new AudioFocusRequest
                    .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return audioFocusRequest;
    }

    /**
     * Gives up audio focus if it is currently held.
     */
    @Override
    final void resumeOnFocusGain() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Despite the name, this gives focus up. The state changes to NoFocus only when
            // abandonFocus reports success; otherwise it stays Focused.
            if (audioFocusState == AudioFocusState.Focused &&
                    focusListener != null &&
                    focusListener.abandonFocus(getAudioFocusRequest())) {
                audioFocusState = AudioFocusState.NoFocus;
            }
        } else {
            // noinspection deprecation
            if (audioFocusState == AudioFocusState.Focused &&
                    focusListener != null &&
                    focusListener.abandonFocus()) {
                audioFocusState = AudioFocusState.NoFocus;
            }
        }
    }

    /**
     * Returns a binder for this service.
     *
     * @param intent the {@link Intent} used to bind
     * @return a {@link com.solretia.son.ServiceBinder} for this service
     */
    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

    /**
     * Called by the system when the service is first created.  Do not call this method
     * directly.  Registers the receiver for noisy audio.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Registered on the application context, and onDestroy unregisters on that same
            // context. Any exception is swallowed, so creation still completes.
            getApplicationContext().registerReceiver(noisyReceiver,
                    new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception ignored) { }
    }

    /** Called by the system to notify a {@link Service} that it is no longer used and is being
     * removed. */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Any exception here is also swallowed, so a receiver that was never registered does
            // not stop teardown.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception ignored) { }
    }

    /**
     * Called when the {@link android.media.MediaPlayer} is ready to start
     * playback.  Put the {@link com.solretia.son.AudioService} to the
     * {@link com.solretia.son.AudioService.PlaybackState#Playing} state.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // MediaPlayer is fully initialized and prepared to start playback
        setPlaybackState(PlaybackState.Playing);
        // show the playing state in the notification
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) +
                ")");
        // The state is already Playing and the notification already updated by the time readiness
        // is reported.
        notifyPlaybackReady();
    }

    /**
     * Handles the soundboard's playback actions.
     *
     * @param intent The Intent supplied to {@link android.content.Context#startService}, or null.
     * @param flags Additional data about this start request.
     * @param startId A unique integer representing this specific request to start.
     *
     * @return {@link Service#START_NOT_STICKY}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and any action not listed below are ignored.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.example.son.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.example.son.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.example.son.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.example.son.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.example.son.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.example.son.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.example.son.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.example.son.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // Always START_NOT_STICKY, whatever action ran. getStickyMode is not used here.
        return Service.START_NOT_STICKY;
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackStarted() {
    }

    @Override
    protected final void onPlaybackCompleted() {
    }

    /**
     * Requests audio focus if it is not currently held.
     */
    @Override
    final void pauseOnFocusLoss() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Despite the name, this requests focus, and only while focus is not already held. The
            // state becomes Focused only when the request succeeds.
            if (audioFocusState != AudioFocusState.Focused &&
                    focusListener != null &&
                    focusListener.requestFocus(getAudioFocusRequest())) {
                audioFocusState = AudioFocusState.Focused;
            }
        } else {
            // noinspection deprecation
            if (audioFocusState != AudioFocusState.Focused &&
                    focusListener != null &&
                    focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
                audioFocusState = AudioFocusState.Focused;
            }
        }
    }

}
