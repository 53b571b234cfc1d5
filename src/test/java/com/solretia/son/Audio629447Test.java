package com.solretia.son;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/**
 * The path that only Audio629447's own Audio629447$18 takes: an asset track that cannot be opened
 * still gets its info dialog, with the item's own title and description and no tags.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio629447Test {
    private final ServiceHost host = new ServiceHost();

    @After
    public void tearDown() {
        host.destroy();
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsItsOwnTitleAndDescription() throws Exception {
        final Audio629447 screen = Robolectric.buildActivity(Audio629447.class).setup().get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        host.runUntil("the tracks", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
            }
        });
        AudioItem item = ((PlaylistAdapter) list.getAdapter()).getItem(0);
        item.uri = "missing.wav";
        RoboMenuItem info = new RoboMenuItem(0);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        host.runUntil("the track info", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.showingTrackInfo;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(item.title, text(dialog, R.id.title_text));
        assertEquals(item.description, text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
