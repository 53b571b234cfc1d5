package com.solretia.son;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            Playlist playlist = expander(mode).build();
            boolean wraps = mode == Playlist.RepeatMode.ALL_TRACKS;
            assertEquals(0, playlist.getCurrentIndex());
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            assertEquals(1, playlist.getCurrentIndex());
            playlist.setCurrentIndex(2);
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            assertEquals(mode.name(), wraps ? 0 : 2, playlist.getCurrentIndex());
            playlist.setCurrentIndex(0);
            playlist.previous();
            assertEquals(mode.name(), wraps ? 2 : 0, playlist.getCurrentIndex());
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
        for (int i = 0; i < 10; i++) {
            playlist.shuffle();
            assertSame(current, playlist.getCurrentItem());
        }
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
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(context, "Test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Test_playlist.json");
        assertFalse(loader.isFailed());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist loaded = loader.toPlaylist(context);
        assertEquals("Pod", loaded.id);
        assertEquals("Pod", loaded.folder);
        assertEquals("Title", loaded.title);
        assertEquals("About", loaded.description);
        assertEquals("Talk", loaded.category);
        assertTrue(loaded.hasSameOrder(playlist));
        assertEquals("Remote", loaded.getItem(1).description);
        assertTrue(loaded.getItem(0).isAsset());
        assertTrue(loaded.getItem(1).isCacheable());
        assertTrue(loaded.getItem(2).type.isLiveStream());
    }

    @Test(expected = FileNotFoundException.class)
    public void missingPlaylistFileIsNotFound() throws Exception {
        new Playlist.PlaylistLoader().load(RuntimeEnvironment.getApplication(), "None_playlist.json");
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = expander(Playlist.RepeatMode.OFF).build().getItem(2);
        item.artist = "Band";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertEquals("http://localhost:8000/", copy.uri);
        assertEquals("C", copy.title);
        assertEquals("Band", copy.artist);
        assertTrue(copy.type.isLiveStream());
    }

    /**
     * The manager's path: an activity has built an expander with its context, then the manager
     * expands the arrays. The feed sits in a small APK of its own, standing for the app's assets.
     */
    @Test
    public void podcastEntryExpandsIntoTheFeedsTracks() throws Exception {
        String rss = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
                + "<channel><title>Feed</title><description>About</description>"
                + "<itunes:author>Ann</itunes:author><category>Talk</category>"
                + "<image><url>http://localhost:8000/art.png</url><title>Feed</title></image>"
                + "<item><title>One</title><description>First</description>"
                + "<enclosure url=\"http://localhost:8000/tone.wav\" type=\"audio/wav\" length=\"1\"/></item>"
                + "<item><title>No audio</title></item></channel></rss>";
        File apk = File.createTempFile("feed", ".apk");
        apk.deleteOnExit();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk));
        out.putNextEntry(new ZipEntry("assets/Pod/feed.xml"));
        out.write(rss.getBytes("UTF-8"));
        out.close();
        final AssetManager assets = new AssetManager.Builder()
                .addApkAssets(ApkAssets.loadFromPath(apk.getPath())).build();
        new Playlist.PlaylistExpander(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }

            @Override
            public Context getApplicationContext() {
                return this;
            }
        });

        Playlist playlist = new Playlist.PlaylistExpander("Pod", "Title").addTracks(
                new String[] {"feed.xml", "a.wav"}, new String[] {"", "A"},
                new String[] {"", ""}, new String[] {"podcast", "asset"}).build();
        assertEquals(2, playlist.size());
        AudioItem episode = playlist.getItem(0);
        assertEquals("http://localhost:8000/tone.wav", episode.uri);
        assertEquals("One", episode.title);
        assertEquals("First", episode.description);
        assertTrue(episode.isCacheable());
        assertTrue(playlist.getItem(1).isAsset());
        assertEquals("About", playlist.description);
        assertEquals("Ann", playlist.author);
        assertEquals("http://localhost:8000/art.png", playlist.artwork);
        assertEquals("Talk", playlist.category);
    }
}
