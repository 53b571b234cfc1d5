/*
 * Joins PlaylistAdapter to a minimal screen and checks the rows, the current-track indicator, tap
 * and long-press callbacks, replacing the playlist and the toolbar colour reported after setup.
 * Host lays out audio_main, gives its RecyclerView a linear layout and records each adapter
 * callback as a string, answering the activity's abstract hooks with fixed values. Playlists are
 * built from titles alone, and laidOut measures and lays out the window by hand at 480 by 800 so
 * the list binds its rows before they are read.
 */
package com.solretia.son;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The track list and the toolbar colours, joined as a screen joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    /** A screen reduced to its list. */
    public static class Host extends AndromoActivity
            implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
        /**
         * Each callback appends one entry, so the list's toString shows both the order and the
         * positions passed.
         */
        final List<String> calls = new ArrayList<String>();
        int toolbarColor;
        RecyclerView recyclerView;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            recyclerView = (RecyclerView) findViewById(R.id.recycler);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        public void onItemClick(int position) {
            calls.add("click " + position);
        }

        @Override
        public void onCreateItemContextMenu(ContextMenu menu, int position) {
            calls.add("menu " + position);
        }

        @Override
        protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
            // Keeps the toolbar colour the activity reports, which the test reads right after
            // setup.
            this.toolbarColor = toolbarColor;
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
            return "Host";
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }

        @Override
        public String[] getParentClassNamesArray() {
            return new String[0];
        }

        @Override
        protected boolean isParentReachable() {
            return false;
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }
    }

    private static Playlist playlist(String... titles) {
        String[] files = new String[titles.length];
        String[] types = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            // The URLs only fill the file field and are never fetched in this test.
            files[i] = "http://localhost:8000/" + i + ".wav";
            types[i] = "file";
        }
        // The titles are passed as both titles and descriptions, which is why a row's description
        // shows its title.
        return new Playlist.PlaylistExpander("Host/list", "Host")
                .addTracks(files, titles, titles, types).build();
    }

    private static ViewGroup laidOut(Host host) {
        View root = host.getWindow().getDecorView();
        // Measuring and laying out the decor view makes the RecyclerView create and bind its rows;
        // the assertions then count and index the children of its first child.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return (ViewGroup) host.recyclerView.getChildAt(0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowTheTracksAndMarkTheCurrentOneAndPassTapsAndLongPresses() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // Read before any adapter is set, so this colour comes from the activity's setup alone.
        assertEquals(0xFF3F51B5, host.toolbarColor);

        Playlist playlist = playlist("One", "Two", "Three");
        // Index 1 is current, so only the second row's indicator is VISIBLE; the others are
        // INVISIBLE, not GONE, so they keep their space.
        playlist.setCurrentIndex(1);
        PlaylistAdapter adapter = new PlaylistAdapter(host, host, host, playlist,
                R.layout.audio_list_row_audio629454);
        host.recyclerView.setAdapter(adapter);
        ViewGroup rows = laidOut(host);
        assertEquals(3, rows.getChildCount());
        assertEquals("Two", text(rows.getChildAt(1), R.id.row_title));
        assertEquals("Two", text(rows.getChildAt(1), R.id.row_description));
        for (int i = 0; i < 3; i++) {
            assertEquals(i == 1 ? View.VISIBLE : View.INVISIBLE,
                    rows.getChildAt(i).findViewById(R.id.row_indicator).getVisibility());
        }
        // Position 3 is one past the last of three items and yields null rather than throwing.
        assertNull(adapter.getItem(3));

        rows.getChildAt(2).performClick();
        rows.getChildAt(0).performLongClick();
        // Tapping row 2 and long-pressing row 0 arrive as "click 2" then "menu 0", so each
        // callback receives the row's own position.
        assertEquals("[click 2, menu 0]", host.calls.toString());

        // A new playlist shows without the screen asking for a redraw.
        adapter.setPlaylist(playlist("Four"));
        rows = laidOut(host);
        assertEquals(1, rows.getChildCount());
        assertEquals("Four", text(rows.getChildAt(0), R.id.row_title));
        // A null playlist leaves an empty list, and getItem answers null instead of throwing.
        adapter.setPlaylist(null);
        assertEquals(0, laidOut(host).getChildCount());
        assertNull(adapter.getItem(0));
    }

}
