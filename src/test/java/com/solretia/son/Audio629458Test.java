/*
 * Checks that an Audio629458 screen, once its list holds at least three tracks, shows the info for
 * the third track with its title and a null artist when reading that file's tags throws. Each
 * asynchronous step is awaited through the shared ServiceHost's runUntil, given a label and a
 * condition, and the host is destroyed after every test.
 */
package com.solretia.son;

import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The path that only Audio629458 has: its own tag listener takes a file whose tags cannot be read
 * as one with no tags, and shows the info dialog with the item's title alone.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio629458Test {
    private final ServiceHost host = new ServiceHost();

    @After
    public void tearDown() {
        host.destroy();
    }

    @Test
    public void unreadableTagsShowTheTitleAlone() throws Exception {
        final Audio629458 screen = Robolectric.buildActivity(Audio629458.class).setup().get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Waits until the adapter exists and holds more than two items, because item 2 is read
        // next and would not yet be there otherwise.
        host.runUntil("the tracks", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() > 2;
            }
        });
        AudioItem file = ((PlaylistAdapter) list.getAdapter()).getItem(2);
        // The exception is registered before the menu item is selected, so that any metadata read
        // for this file's data source, made while the info is built, throws instead of returning
        // tags.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file.uri),
                new IllegalArgumentException("not a media file"));
        RoboMenuItem info = new RoboMenuItem(2);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        host.runUntil("the track info", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.showingTrackInfo;
            }
        });
        // The title comes from the playlist item itself, so it is still shown when no tag could be
        // read.
        assertEquals(file.title, screen.trackInfoTitle);
        assertNull(screen.trackInfoArtist);
    }
}
