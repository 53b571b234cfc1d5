/*
 * Plays tracks through AudioService's start intents against Robolectric's MediaPlayer, covering
 * the end of the last track under each repeat mode, a track that fails to open, focus loss, noisy
 * audio, loading another playlist, cache versus streaming and the soundboard's own actions. setUp
 * builds a two-track playlist of assets, a real AudioCacheService that bindService hands back
 * through ServiceBinder, and an AudioService holding the playlist. send delivers each intent and
 * idles the looper 50 ms, long enough for the 10 ms prepare, so state can be asserted right after
 * it.
 */
package com.solretia.son;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback through the service's intents, as the screens send them, against Robolectric's
 * MediaPlayer: each track (an asset) lasts one second and prepares in 10 ms.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String PLAY = "com.solretia.son.audio.action.PLAY";
    private static final String TRACK_INDEX = "com.solretia.son.extra.TRACK_INDEX";
    private static final String FOLDER = "Audio629448/playlist_1075169_794668_629448";

    private final Context context = RuntimeEnvironment.getApplication();
    private Playlist playlist;
    private AudioCacheService cache;
    private AudioService service;

    @Before
    public void setUp() {
        // One provider answers for every data source, so all tracks share the same duration and
        // prepare delay.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(1000, 10);
            }
        });
        playlist = new Playlist.PlaylistExpander(FOLDER, "Test")
                .addTracks(new String[] {"tone_1.wav", "tone_2.wav"}, new String[] {"One", "Two"},
                        new String[] {"", ""}, new String[] {"asset", "asset"})
                .build();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binding to AudioCacheService yields the instance built above, so flags set on cache in a
        // test are the ones the player sees.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, AudioCacheService.class), new ServiceBinder<AudioCacheService>(cache));
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
    }

    private void send(AudioService target, String action, int index) {
        target.onStartCommand(new Intent(action).putExtra(TRACK_INDEX, index), 0, 1);
        idle(50);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void theEndOfTheLastTrackFollowsTheRepeatMode() {
        // Indexed by RepeatMode ordinal: -1 means the player must be stopped, otherwise the index
        // of the track that must be playing; the loop relies on there being three modes in this
        // order.
        int[] expected = {-1, 1, 0};
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            // Stopping first gives every mode the same starting state.
            send(service, service.getStopAction(), 0);
            service.setRepeatMode(mode);
            send(service, PLAY, 1);
            // Track 1 is the last of two and lasts 1000 ms, so after this idle it has ended and
            // the state shows the mode's choice: for ordinal 1 track 1 plays again, for ordinal 2
            // playback goes back to track 0.
            idle(1000);
            int index = expected[mode.ordinal()];
            assertEquals(mode.name(), index < 0, service.isStopped());
            if (index >= 0) {
                assertTrue(service.isPlaying());
                assertSame(mode.name(), playlist.getItem(index), service.getCurrentItem());
            }
        }
    }

    @Test
    public void aNextTrackThatCannotBeOpenedStopsThePlayer() {
        // Only the second track is changed, so the first plays normally and the failure comes from
        // switching to track 1.
        playlist.getItem(1).uri = "missing.wav";
        send(service, PLAY, 0);
        assertTrue(service.isPlaying());
        send(service, PLAY, 1);
        assertTrue(service.isStopped());
    }

    @Test
    public void aShortFocusLossPausesUntilTheFocusComesBack() {
        send(service, PLAY, 0);
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // The listener is taken from the last focus request, the one PLAY made, so the changes
        // below reach the service under test.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
    }

    @Test
    public void noisyAudioPauses() {
        send(service, PLAY, 0);
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // Idling for zero time delivers the broadcast without moving playback forward.
        idle(0);
        assertTrue(service.isPaused());
    }

    @Test
    public void playOfAnotherPlaylistLoadsItFirst() throws Exception {
        // With no playlist, the PLAY below carries a playlist id and a load PendingIntent, and the
        // service is expected to send that intent rather than play.
        service.setPlaylist(null);
        Intent load = new Intent("load").setClassName(context, "com.solretia.son.Loader");
        Intent intent = new Intent(PLAY).putExtra(TRACK_INDEX, 1)
                .putExtra("com.solretia.son.extra.PLAYLIST_ID", FOLDER)
                .putExtra("com.solretia.son.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(context, 0, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(intent, 0, 1);
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        // The load intent must be the last service started, which shows it was sent through the
        // PendingIntent.
        assertEquals("load", started.get(started.size() - 1).getAction());
        // The playlist manager reports the loaded playlist on its worker thread.
        Thread manager = new Thread(new Runnable() {
            @Override
            public void run() {
                AudioService.onPlaylistLoaded(playlist);
            }
        });
        // Joining first makes sure the call from the other thread has happened; the idle then runs
        // whatever it left for the main looper.
        manager.start();
        manager.join();
        idle(50);
        assertTrue(service.isPlaying());
        assertSame(playlist, service.getPlaylist());
        assertSame(playlist.getItem(1), service.getCurrentItem());
    }

    @Test
    public void aDownloadedFilePlaysFromTheCacheAndOthersStream() {
        String[] urls = {"http://localhost:8000/tone.wav", "http://localhost:8000/other.wav"};
        // Only the first URL is flagged in the shared cache, which is what makes it play without
        // streaming while the second streams.
        cache.setItemFlag(urls[0], true);
        service.setPlaylist(new Playlist.PlaylistExpander("Remote", "Remote")
                .addTracks(urls, urls, urls, new String[] {"file", "file"}).build());
        send(service, PLAY, 0);
        assertFalse(service.isStreaming());
        send(service, PLAY, 1);
        assertTrue(service.isStreaming());
    }

    @Test
    public void soundboardAnswersItsOwnPlayAndPause() {
        SoundboardService soundboard = Robolectric.buildService(SoundboardService.class).create().get();
        soundboard.setPlaylist(playlist);
        // The soundboard's play and pause actions are read from the instance, not taken from the
        // PLAY string used above.
        send(soundboard, soundboard.getPlayAction(), 0);
        assertTrue(soundboard.isPlaying());
        send(soundboard, soundboard.getPauseAction(), 0);
        assertTrue(soundboard.isPaused());
    }
}
