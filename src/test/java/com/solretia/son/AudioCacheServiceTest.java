/*
 * Drives AudioCacheService through its start intents against a local HTTP server, checking
 * downloads, deletion, failed downloads, saving and reloading the cache map, and eviction from
 * AudioCacheMap. The service under test starts further service work, which runNextService builds
 * from the queued intent, waits on and follows with a main looper idle so that posted results and
 * local broadcasts arrive. Each test gets a fresh server in setUp that is stopped in tearDown, and
 * the server's port is read back after start.
 */
package com.solretia.son;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.solretia.son.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Body served for every .wav path; setUp fills all 20000 bytes with 7, so the cached file can
     * be compared with it byte for byte.
     */
    private static final byte[] TONE = new byte[20000];

    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Arrays.fill(TONE, (byte) 7);
        // *.wav is audio, anything else a web page; /missing.wav answers 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                byte[] body = path.endsWith(".wav") ? TONE : "<html></html>".getBytes();
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".wav") ? "audio/wav" : "text/html; charset=utf-8");
                // The 404 case still sends the .wav body with an audio content type, so the
                // expected failure can come only from the status code.
                exchange.sendResponseHeaders(path.equals("/missing.wav") ? 404 : 200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        // The address was bound to port 0, so the system chose a free port, and base uses the port
        // actually bound.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static Intent request(String action, String uri) {
        // The source URI travels in the FROM_URI extra; download and delete requests built with
        // the same uri name the same cache item.
        return new Intent(action).putExtra("com.solretia.son.extra.FROM_URI", uri);
    }

    /**
     * Hands the service the code started last to a new instance of it, as the system would, waits
     * until it stops itself and delivers the broadcasts it sent.
     */
    private static void runNextService() throws Exception {
        // getNextStartedService removes the intent from the queue, so each call runs a different
        // start, and the class is rebuilt from the intent's component so any service type the code
        // starts can be run.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        // Polls every 10 ms for at most 1000 rounds, about ten seconds, until the service calls
        // stopSelf with start id 1, the id it was given just above; after that the test goes on
        // whether it stopped or not.
        for (int i = 0; i < 1000 && shadowOf(service).getStopSelfId() != 1; i++) {
            Thread.sleep(10);
        }
        // Idling the main looper delivers what the worker posted, including LocalBroadcastManager
        // broadcasts the asserts depend on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadPutsTheFileInTheCacheAndDeleteRemovesIt() throws Exception {
        String uri = base + "tone.wav";
        // This instance receives the request, and the service it starts is run by runNextService;
        // the asserts below then read this first instance.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class,
                request(AudioCacheService.ACTION_DOWNLOAD, uri)).create().startCommand(0, 1).get();
        runNextService();

        assertTrue(service.isDownloaded(uri));
        assertEquals(CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        File file = new File(service.getItemPath(uri));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
        // The screens find the file by the item's file name.
        assertEquals(file.getPath(), service.getItemPath(service.getCacheItem(uri).fileName));
        // Asked for again, the file is reported as cached and no download notification stays.
        assertTrue(service.download(uri));
        assertTrue(shadowOf(service).isForegroundStopped());

        service.onStartCommand(request(AudioCacheService.ACTION_DELETE, uri), 0, 2);
        // Deletion finishes asynchronously, so the loop idles the looper between 10 ms sleeps
        // until the item is gone or about ten seconds pass.
        for (int i = 0; i < 1000 && service.isDownloaded(uri); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(service.isDownloaded(uri));
        assertFalse(file.exists());
    }

    @Test
    public void failedDownloadsEndInErrorStateWithTheMessage() throws Exception {
        // Every ERROR broadcast is kept in arrival order, so errors.get(i) belongs to uris[i] as
        // long as each download sends exactly one.
        final List<Intent> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.solretia.son.AudioCache.broadcast.ERROR");
        // Every category an intent carries must appear in the filter for a match, so the default
        // category is listed to catch broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent);
            }
        }, filter);
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();

        // An HTTP error, then a web page where audio was asked for.
        String[] uris = {base + "missing.wav", base + "page"};
        String[] messages = {"404", "text/html"};
        for (int i = 0; i < uris.length; i++) {
            // Each URI gets its own start id, and runNextService runs the download it triggers
            // before the checks.
            service.onStartCommand(request(AudioCacheService.ACTION_DOWNLOAD, uris[i]), 0, i + 1);
            runNextService();

            assertEquals(CacheState.ERROR, service.getCacheItem(uris[i]).state);
            assertFalse(service.isDownloaded(uris[i]));
            assertFalse(new File(service.getItemPath(uris[i])).exists());
            Intent error = errors.get(i);
            assertEquals(uris[i], error.getStringExtra("com.solretia.son.extra.FILE"));
            // Messages are matched by substring: the status code for the missing file, the content
            // type for the web page.
            assertTrue(error.getStringExtra("com.solretia.son.extra.ERROR_MESSAGE").contains(messages[i]));
        }
    }

    @Test
    public void cacheMapSurvivesSaveAndLoad() throws Exception {
        String uri = base + "tone.wav";
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // A state and the pinned flag are set on an item that was never downloaded, so the
        // reloaded values can only come from the saved file.
        service.setItemValueStatus(uri, 42, CacheState.PAUSED);
        service.setItemFlag(uri, true);
        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "test.cache"), 0, 1);
        runNextService();
        // A new process knows no maps but the saved file.
        AudioCacheService.registerCacheMap("test.cache", null);

        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        // An item set before the file is chosen is kept beside the loaded ones.
        restarted.setItemFlag(base + "other.wav", true);
        // Choosing the file starts a load run by runNextService; only after it is the saved item
        // readable on the new instance.
        restarted.selectFile("test.cache");
        runNextService();

        CacheItem item = restarted.getCacheItem(uri);
        assertEquals(CacheState.PAUSED, item.state);
        assertTrue(item.pinned);
        assertTrue(restarted.getCacheItem(base + "other.wav").pinned);
    }

    @Test
    public void leastRecentlyUsedEntryIsDroppedWithItsFile() {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2, and the listener records a key only when deletion reported success and the
        // path no longer exists.
        AudioCacheMap cacheMap = new AudioCacheMap(2, new AudioCacheMap.DeleteListener() {
            @Override
            public void onDeleteResult(String key, String path, boolean success) {
                if (success && !new File(path).exists())
                    deleted.add(key);
            }
        });
        new File(cacheMap.getDirectory()).mkdirs();
        cacheMap.setPath("a", cacheMap.generatePath("a"));
        cacheMap.setPath("b", cacheMap.generatePath("b"));
        // Reading a's status counts as a use: the order of use becomes b then a, so adding c as
        // the third entry evicts b, the least recently used, while a stays.
        cacheMap.getStatus("a");
        cacheMap.setPath("c", cacheMap.generatePath("c"));

        assertEquals(Arrays.asList("b"), deleted);
        assertFalse(cacheMap.contains("b"));
        assertTrue(cacheMap.contains("a"));
    }
}
