package com.solretia.son;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The path of Audio629457's own: its stream lookup asks again after a status page that could not
 * be read (only a page that is none, or a malformed one, marks the stream's url).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio629457Test {
    private final ServiceHost host = new ServiceHost();
    private HttpServer server;
    private volatile int statusRequests;

    @After
    public void tearDown() {
        host.destroy();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void aStatusPageThatCouldNotBeReadIsAskedAgain() throws Exception {
        final Audio629457 screen = Robolectric.buildActivity(Audio629457.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        host.run(100);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                statusRequests++;
                exchange.close();
            }
        });
        server.start();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        AudioItem stream = ((PlaylistAdapter) list.getAdapter()).getItem(3);
        stream.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        int asked = 0;
        for (int i = 0; i < 2; i++) {
            RoboMenuItem info = new RoboMenuItem(3);
            info.setGroupId(6);
            screen.onContextItemSelected(info);
            host.runUntil("the track info", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return screen.showingTrackInfo;
                }
            });
            assertTrue(statusRequests > asked);
            asked = statusRequests;
            assertEquals(stream.title, screen.trackInfoTitle);
            screen.showingTrackInfo = false;
        }
    }
}
