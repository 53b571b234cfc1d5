/*
 * Checks that Audio629452's info dialog resets between tracks. The test opens the info of a live
 * stream pointed at a local HTTP server that serves a status line, then the info of a remote file
 * with a fake title tag. The file's dialog must show the tag title and hide the stream status.
 * Both dialogs are opened the way a user would: build the row's context menu, pick its first item,
 * then wait for a showing dialog with a title view.
 */
package com.solretia.son;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/**
 * Audio629452's own tag path (its InfoLoadCallback): a file's tag title is shown, and the status
 * of a stream looked up before does not stay in the dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio629452Test {
    private final ServiceHost host = new ServiceHost();
    private HttpServer server;
    private Audio629452 activity;

    @After
    public void tearDown() {
        // The server is stopped after the test so its port and thread do not outlive it.
        host.destroy();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void aFileAfterAStreamShowsItsTagTitleAndNoStreamStatus() throws Exception {
        activity = Robolectric.buildActivity(Audio629452.class).setup().get();
        host.runUntil("the tracks", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adapter() != null && adapter().getItemCount() > 0;
            }
        });
        int stream = -1;
        int file = -1;
        // The last live stream and the first remote non-asset file in the list are picked.
        for (int i = 0; i < adapter().getItemCount(); i++) {
            AudioItem item = adapter().getItem(i);
            if (item.type.isLiveStream()) {
                stream = i;
            } else if (!item.isAsset() && file == -1) {
                file = i;
            }
        }
        // Changing the item's URI in place points the next stream lookup at the local server; the
        // status line parses to 2 current listeners, status 1, bitrate 128 and the title "Evening
        // News".
        adapter().getItem(stream).uri = serveStatus("2,1,5,100,3,128,Evening News");
        // A visible stream status view shows that the stream lookup succeeded, so the second check
        // really tests that the status was cleared.
        assertEquals(View.VISIBLE, trackInfo(stream).findViewById(R.id.shoutcast_text).getVisibility());

        ShadowMediaMetadataRetriever.addMetadata(adapter().getItem(file).uri,
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Title");
        Dialog dialog = trackInfo(file);
        assertEquals("Tagged Title", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        // GONE, not merely empty, is required for the file's dialog.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    /** Picks the row's track-info action and waits for the info dialog. */
    private Dialog trackInfo(int position) throws Exception {
        // Robolectric prepares a managed dialog only when it creates it, so the last one is dropped.
        activity.removeDialog(2);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The test builds the menu itself and relies on item 0 being the track-info action.
        activity.onCreateItemContextMenu(menu, position);
        activity.onContextItemSelected(menu.getItem(0));
        host.runUntil("the track info", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // The title view check makes sure the latest dialog is the info dialog and not
                // some other dialog that is showing.
                return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Serves a SHOUTcast status line on 127.0.0.1; returns the stream's URL there. */
    private String serveStatus(final String line) throws IOException {
        // Port 0 lets the system choose a free port, which is read back from getAddress below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The line is wrapped in HTML so that the loader's tag stripping is exercised;
                // status 200 is the only answer it accepts.
                byte[] body = ("<html><body>" + line + "</body></html>").getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        // The path "/" is never requested, because the loader keeps only the scheme, host and port
        // and asks for /7.html.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }
}
