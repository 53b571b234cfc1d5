/*
 * Checks the playlist model on its own: how the current index moves under each repeat mode, how
 * shuffling reorders the list, how a playlist saves to and loads from a file, and how a feed entry
 * expands into tracks. Each test builds a fresh playlist through the expander helper below. The
 * tests share no state except the files written through the Robolectric application context.
 */
package com.solretia.son;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The playlist rules the screens, the service and the managers rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds three tracks from parallel arrays, where index i of each array (uri, title,
     * description, type) describes track i. Track 0 is an asset, track 1 a file described as
     * "Remote", and track 2 a stream. The tests below rely on these positions.
     */
    private static Playlist.PlaylistExpander expander(Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Pod", "Title");
        expander.repeatMode = repeatMode;
        return expander.addTracks(
                new String[] {"a.wav", "http://localhost:8000/tone.wav", "http://localhost:8000/"},
                new String[] {"A", "B", "C"}, new String[] {"", "Remote", ""},
                new String[] {"asset", "file", "stream"});
    }

    @Test
    public void nextAndPreviousWrapOnlyWhenRepeatingAll() {
        // Loops over every repeat mode so that a new mode is covered without editing the test;
        // only ALL_TRACKS is expected to wrap.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            Playlist playlist = expander(mode).build();
            boolean wraps = mode == Playlist.RepeatMode.ALL_TRACKS;
            assertEquals(0, playlist.getCurrentIndex());
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            assertEquals(1, playlist.getCurrentIndex());
            playlist.setCurrentIndex(2);
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            // From the last index, 2, a manual advance goes to 0 when wrapping and stays at 2
            // otherwise; the mode name in the message tells which mode failed.
            assertEquals(mode.name(), wraps ? 0 : 2, playlist.getCurrentIndex());
            playlist.setCurrentIndex(0);
            playlist.previous();
            // The mirror case: previous from 0 goes to the last index, 2, under ALL_TRACKS and
            // stays at 0 otherwise.
            assertEquals(mode.name(), wraps ? 2 : 0, playlist.getCurrentIndex());
            // An index past the end (5 with three tracks) is accepted without an exception, and
            // the current item is then null.
            playlist.setCurrentIndex(5);
            assertNull(playlist.getCurrentItem());
        }
    }

    @Test
    public void shuffleKeepsTheCurrentItemAndNextFollowsTheShuffledList() {
        Playlist playlist = expander(Playlist.RepeatMode.ALL_TRACKS).build();
        playlist.setCurrentIndex(1);
        AudioItem current = playlist.getCurrentItem();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffles ten times, since one shuffle could keep the order by chance; assertSame checks
        // that the very same item object stays current.
        for (int i = 0; i < 10; i++) {
            playlist.shuffle();
            assertSame(current, playlist.getCurrentItem());
        }
        // After shuffling, the expected next item is read from the list's own order at (index + 1)
        // % size. Over size() steps this makes a full lap, including the wrap from the last item
        // to the first.
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem next = playlist.getItem((playlist.getCurrentIndex() + 1) % playlist.size());
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            assertSame(next, playlist.getCurrentItem());
        }
    }

    @Test
    public void savedPlaylistLoadsBackWithItsSaveTime() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander expander = expander(Playlist.RepeatMode.OFF);
        expander.description = "About";
        expander.category = "Talk";
        Playlist playlist = expander.build();
        // The time is taken before the save, so the saved timestamp must fall between this value
        // and the time after loading.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(context, "Test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Test_playlist.json");
        assertFalse(loader.isFailed());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist loaded = loader.toPlaylist(context);
        // Both id and folder come from the expander's first argument.
        assertEquals("Pod", loaded.id);
        assertEquals("Pod", loaded.folder);
        assertEquals("Title", loaded.title);
        assertEquals("About", loaded.description);
        assertEquals("Talk", loaded.category);
        assertTrue(loaded.hasSameOrder(playlist));
        assertEquals("Remote", loaded.getItem(1).description);
        // The type strings "asset", "file" and "stream" must survive the round trip as an asset, a
        // cacheable item and a live stream.
        assertTrue(loaded.getItem(0).isAsset());
        assertTrue(loaded.getItem(1).isCacheable());
        assertTrue(loaded.getItem(2).type.isLiveStream());
    }

    /**
     * A missing file surfaces as FileNotFoundException thrown by load, not as a failed flag.
     */
    @Test(expected = FileNotFoundException.class)
    public void missingPlaylistFileIsNotFound() throws Exception {
        new Playlist.PlaylistLoader().load(RuntimeEnvironment.getApplication(), "None_playlist.json");
    }

    /** The manager's path: an activity has built an expander with its context, then the manager expands. */
    @Test
    public void podcastEntryExpandsIntoTheFeedsTracks() {
        // The instance is never used; the test needs only its construction with a context before
        // the expander below runs.
        new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        Playlist playlist = new Playlist.PlaylistExpander("Audio629454/playlist_1075169_794668_629454", "Title")
                .addTracks(new String[] {"feed.xml", "tone_1.wav"}, new String[] {"", "A"},
                        new String[] {"", ""}, new String[] {"podcast", "asset"}).build();
        // Two entries become three items. The asset sits at index 2, so the feed entry became two
        // episodes ahead of it.
        assertEquals(3, playlist.size());
        AudioItem episode = playlist.getItem(0);
        assertEquals("http://localhost:8000/tone.wav", episode.uri);
        assertEquals("Last Tram Home", episode.title);
        assertEquals("The second episode of Street Level.", episode.description);
        assertTrue(episode.isCacheable());
        assertTrue(playlist.getItem(2).isAsset());
        // The playlist's description, author, artwork and category are taken from the feed's
        // channel.
        assertEquals("Stories told by the people of the city.", playlist.description);
        assertEquals("Omar Haddad", playlist.author);
        assertEquals("http://localhost:8000/street-level.png", playlist.artwork);
        assertEquals("Society & Culture", playlist.category);
    }
}
