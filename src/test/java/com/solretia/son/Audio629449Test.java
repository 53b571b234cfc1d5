/*
 * Checks that Audio629449's track info for a remote file shows the title tag read from the file.
 * The test starts the screen, waits for the playlist, registers a fake title tag for track 2's URI
 * and picks the track-info menu item. It then waits for showingTrackInfo and reads the title from
 * the latest dialog.
 */
package com.solretia.son;

import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/**
 * The path of Audio629449 that the other screens do not take: its track info names a file by the
 * title in the file's tags, where the others show the playlist's title.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio629449Test {
    private final ServiceHost host = new ServiceHost();

    @After
    public void tearDown() {
        // Destroying the host after each test keeps one test's service state out of the next.
        host.destroy();
    }

    @Test
    public void trackInfoNamesAFileByItsTitleTag() throws Exception {
        final Audio629449 activity = Robolectric.buildActivity(Audio629449.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        host.runUntil("the tracks", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list must hold more than two rows before getItem(2) below is valid.
                return list.getAdapter() != null && list.getAdapter().getItemCount() > 2;
            }
        });
        // Track 2 is the remote file.
        AudioItem file = ((PlaylistAdapter) list.getAdapter()).getItem(2);
        // The fake tag is keyed by the item's URI, so it must be the same string the screen later
        // passes to the retriever.
        ShadowMediaMetadataRetriever.addMetadata(file.uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Harbour Bells");

        // The item id 2 and group id 6 are the pair this test sends to onContextItemSelected to
        // ask for the track info.
        RoboMenuItem info = new RoboMenuItem(2);
        info.setGroupId(6);
        activity.onContextItemSelected(info);
        host.runUntil("the track info", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.showingTrackInfo;
            }
        });
        // The title is read from the dialog itself, not from the activity's fields, so what the
        // user sees is what gets tested.
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertEquals("Harbour Bells", title.getText().toString());
    }
}
