package com.solretia.son;

import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The path that only Audio629456 takes: an asset track that cannot be opened closes the progress
 * dialog and tells by a toast that there is no track info, with no info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio629456Test {
    private final ServiceHost host = new ServiceHost();

    @After
    public void tearDown() {
        host.destroy();
    }

    @Test
    public void anAssetThatCannotBeOpenedGivesOnlyAToast() throws Exception {
        final Audio629456 screen = Robolectric.buildActivity(Audio629456.class).setup().get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        host.runUntil("the tracks", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
            }
        });
        ((PlaylistAdapter) list.getAdapter()).getItem(0).uri = "missing.wav";
        RoboMenuItem info = new RoboMenuItem(0);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        host.runUntil("the toast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.showingTrackInfo);
    }
}
