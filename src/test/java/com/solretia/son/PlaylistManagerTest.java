/*
 * Runs Audio629454_PlaylistManager on the intents its screen sends and reads the results from its
 * local broadcasts. setUp clears the saved status and the current playlist, since both outlive a
 * service instance, and registers one receiver for all five broadcasts. handle runs each intent in
 * a new IntentService instance, idles the main looper and returns the last broadcast;
 * expandAndSave is the common first step that builds the template playlist, expands it from the
 * screen's arrays and saves it.
 */
package com.solretia.son;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Audio629454_PlaylistManager driven by the intents its screen sends; the results are read from
 * its local broadcasts, as the screen reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the manager's actions and broadcasts, while EXTRA prefixes its extras; if these
     * differ from the service's strings the filter catches nothing.
     */
    private static final String PM = "com.solretia.son.Audio629454.PlaylistManager.";
    private static final String EXTRA = "com.solretia.son.PlaylistManager.extra.";
    private static final String FILE = "Audio629454_playlist.json";
    private static final String KEY = "Audio629454/playlist_1075169_794668_629454";

    private Application context;
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * Broadcasts are kept in arrival order, so after expandAndSave the expanded and saved
     * broadcasts sit at indices 0 and 1.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The status outlives the service in the prefs, the playlist in a static field.
        context.getSharedPreferences("com.solretia.son.Audio629454.PlaylistManager",
                Context.MODE_PRIVATE).edit().clear().commit();
        Audio629454_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    private Intent intent(String action) {
        // Every intent names FILE by default; a later putExtra with the same key, as in the
        // missing and broken cases, replaces it.
        return new Intent(PM + "action." + action, null, context,
                Audio629454_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE);
    }

    /** Handles the intent in a new service instance and returns the last broadcast. */
    private Intent handle(Intent intent) {
        Robolectric.buildIntentService(Audio629454_PlaylistManager.class, intent).create()
                .handleIntent();
        // Broadcasts are delivered only when the main looper runs; if none arrived, the size - 1
        // index is -1 and the get throws.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    /** Expands the screen's arrays into its template playlist and saves it, as the screen does. */
    private Playlist expandAndSave() {
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(context);
        // The key is set by hand so the broadcasts carry a known PLAYLIST_ID.
        template.key = KEY;
        Audio629454_PlaylistManager.setCurrentPlaylist(template.build());
        handle(intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio629454_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio629454_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio629454_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio629454_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        return Audio629454_PlaylistManager.getCurrentPlaylist();
    }

    @Test
    public void expandsSavesAndLoadsFresh() {
        Playlist expanded = expandAndSave();
        assertEquals(PM + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(KEY, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PM + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        assertEquals(context.getResources().getStringArray(R.array.Audio629454_track_titles)[0],
                expanded.getItem(0).title);

        Audio629454_PlaylistManager.setCurrentPlaylist(null);
        // 86400000 ms is one day, far longer than the test runs, so the file saved just before
        // counts as FRESH.
        Intent loaded = handle(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals(PM + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(KEY, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio629454_PlaylistManager.readStatus(context));
        Playlist playlist = Audio629454_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded.size(), playlist.size());
        assertEquals(expanded.getItem(0).uri, playlist.getItem(0).uri);
    }

    @Test
    public void staleMissingAndBrokenFilesAreNotLoaded() throws Exception {
        Playlist expanded = expandAndSave();
        // Sleeping 5 ms makes the file older than the 1 ms maximum age, so the load reports STALE
        // and the expanded playlist stays current.
        Thread.sleep(5);
        Intent stale = handle(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(PM + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        assertSame(expanded, Audio629454_PlaylistManager.getCurrentPlaylist());

        // A file name that was never written gives NOT_FOUND.
        Intent missing = handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        assertEquals(PM + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        java.io.OutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE);
        out.write("not a playlist".getBytes());
        out.close();
        // The file exists but does not parse, which gives ERROR_LOADING rather than NOT_FOUND.
        Intent broken = handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "broken.json"));
        assertEquals(PM + "broadcast.PLAYLIST_NOT_LOADED", broken.getAction());
        assertEquals("ERROR_LOADING", broken.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelDropsTheLoadedPlaylist() {
        Playlist expanded = expandAndSave();
        Audio629454_PlaylistManager service = Robolectric.buildIntentService(
                Audio629454_PlaylistManager.class, intent("LOAD")).create().get();
        // The cancel goes through onStartCommand and is therefore seen before the load handled
        // directly after it on the same instance.
        service.onStartCommand(intent("CANCEL"), 0, 1);
        service.onHandleIntent(intent("LOAD"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(PM + "broadcast.ERROR", error.getAction());
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
        // The load ends in an ERROR broadcast with CANCELLED_LOADING, and the playlist from
        // expandAndSave is still the current one.
        assertSame(expanded, Audio629454_PlaylistManager.getCurrentPlaylist());
    }
}
