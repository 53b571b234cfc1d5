/*
 * Checks that when Audio629450 cannot read a file's tags, it shows the track-info-not-available
 * toast and leaves showingTrackInfo false. The retriever is made to throw for the third entry of
 * the screen's track file array; the test picks the track-info item and waits for any toast.
 */
package com.solretia.son;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The path that only Audio629450 has: a file whose tags cannot be read gives a toast of its own
 * and no info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio629450Test {
    private final ServiceHost host = new ServiceHost();

    @After
    public void tearDown() {
        host.destroy();
    }

    @Test
    public void unreadableTagsGiveOnlyAToast() throws Exception {
        Audio629450 screen = Robolectric.buildActivity(Audio629450.class).setup().get();
        // Index 2 of the file array is the file behind the row that the menu item below asks
        // about.
        String file = screen.getResources().getStringArray(R.array.Audio629450_track_files)[2];
        // The exception is registered for the exact data source string, so the failure happens
        // inside setDataSource, the same way as for a file that is not media.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file),
                new IllegalArgumentException("not a media file"));
        RoboMenuItem info = new RoboMenuItem(2);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        host.runUntil("the toast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends at the first toast of any text; the assertion after it checks
                // which toast it was.
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(screen.getString(R.string.error_track_info_not_available), ShadowToast.getTextOfLatestToast());
        // This proves that no info dialog path was taken after the failure.
        assertFalse(screen.showingTrackInfo);
    }
}
