/*
 * Tests two background tasks and the listener calls they make on the main thread. StreamInfoLoader
 * gets a stream URL whose path is /stream, while the local server answers only /7.html, so the
 * tests pass only if the loader asks for 7.html on the same host and port. The Recorder keeps the
 * callbacks as strings in order, so one comparison checks both which calls came and their order.
 * AssetMetadataTask reads a temporary file whose tags come from ShadowMediaMetadataRetriever,
 * keyed by its data source. Each task is run to the end by finish(), which waits for the
 * background work and then runs the main looper.
 */
package com.solretia.son;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The track-info tasks: a stream's 7.html status line, and the tags of an asset.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private HttpServer server;
    /**
     * The User-Agent header of the last request the server got, checked in the first test.
     */
    private String userAgent;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void statusLineFillsShoutcastInfo() throws Exception {
        // The body holds comma-separated fields in the order current listeners, status, peak, max,
        // unique, bitrate, then the title; the title "Artist - Song, Part 2" keeps its own comma,
        // so everything after the sixth comma counts as the title.
        String url = serve(200, "<html><head></head><body>3,1,10,100,2,128,Artist - Song, Part 2</body></html>");
        Recorder recorder = load(url);
        ShoutcastInfo info = recorder.info;
        // Exactly one callback came, and it was onInfoLoaded with a non-null info.
        assertEquals("[info]", recorder.calls.toString());
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(10, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Part 2", info.getSongTitle());
        // The header itself is the failure message, so a wrong agent shows up in the report.
        assertTrue(userAgent, userAgent.startsWith("Mozilla/"));
    }

    /** A bad page reports the stream URL with its code, then a null info so the dialog closes. */
    @Test
    public void badPagesReportTheirCodeAndStillAnswer() throws Exception {
        // Only three fields instead of seven gives code -3; every error is followed by
        // onInfoLoaded(null).
        String url = serve(200, "<html><body>3,1,10</body></html>");
        assertEquals("[error " + url + " -3, null]", load(url).calls.toString());
        // Stopped before the next serve() replaces the field, so no server is left running unseen.
        server.stop(0);

        // A 404 answer gives code -1.
        url = serve(404, "not here");
        assertEquals("[error " + url + " -1, null]", load(url).calls.toString());
        // url still names the port of the server just stopped, so the third load cannot connect
        // and reports -2.
        server.stop(0);

        // A server that does not answer.
        assertEquals("[error " + url + " -2, null]", load(url).calls.toString());
    }

    @Test
    public void assetTagsAreRead() throws Exception {
        AssetFileDescriptor afd = asset();
        // The shadow looks metadata up by data source, so the key is built from the same
        // descriptor, offset 0 and length that the task is expected to hand to the retriever.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tests");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        TrackInfo info = readTags(afd);
        assertEquals("Tone", info.title);
        assertEquals("Band", info.artist);
        assertEquals("Tests", info.album);
        assertEquals("2024", info.year);

        // A new file and descriptor, so this source has only the exception registered and none of
        // the tags above.
        afd = asset();
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(afd.getFileDescriptor(), 0, afd.getLength()),
                new IllegalArgumentException("not a media file"));
        // When the retriever throws, the listener still gets a call, with null; readTags checks
        // that the call came.
        assertNull(readTags(afd));
    }

    /** Serves 7.html on 127.0.0.1 with the given status and body; returns a stream URL there. */
    private String serve(final int code, final String body) throws IOException {
        // Port 0 binds a free port; the URL below uses the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
                // Content length counts the UTF-8 bytes, not the characters.
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(code, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private static Recorder load(String url) throws Exception {
        Recorder recorder = new Recorder();
        // execute starts the task on AsyncTask's executor; finish() then blocks until the listener
        // has been called.
        finish(new StreamInfoLoader(recorder).execute(url));
        return recorder;
    }

    private static TrackInfo readTags(AssetFileDescriptor afd) throws Exception {
        // One-element arrays let the anonymous listener store its results; called tells a null
        // result apart from no call at all.
        final TrackInfo[] result = new TrackInfo[1];
        final boolean[] called = new boolean[1];
        finish(new AssetMetadataTask(new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                result[0] = info;
                called[0] = true;
            }
        }).execute(afd));
        assertTrue(called[0]);
        return result[0];
    }

    /** Waits for the background work, then runs the main looper, which calls the listener. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Throws TimeoutException if the background work takes longer than 20 seconds.
        task.get(20, TimeUnit.SECONDS);
        // The task posts its result to the main looper, and idling that looper here runs the
        // listener before the test reads what it recorded.
        ShadowLooper.idleMainLooper();
    }

    private static AssetFileDescriptor asset() throws IOException {
        // 64 zero bytes, not real audio: the tags come from the shadow, keyed by this file's
        // descriptor.
        File file = File.createTempFile("tone", ".wav");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[64]);
        out.close();
        // Offset 0 and the file length, 64, cover the whole file, the same range used for the
        // shadow's key.
        return new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
    }

    /**
     * Keeps each callback as a string in order, so calls.toString() reads, for example, "[error
     * URL -3, null]".
     */
    private static final class Recorder implements StreamInfoLoader.FetchListener {
        final List<String> calls = new ArrayList<String>();
        ShoutcastInfo info;

        @Override
        public void onInfoLoaded(ShoutcastInfo info) {
            this.info = info;
            calls.add(info == null ? "null" : "info");
        }

        @Override
        public void onError(String url, int code) {
            calls.add("error " + url + " " + code);
        }
    }
}
