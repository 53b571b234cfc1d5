/*
 * Runs SetRingtoneService the way the system would and checks its result through the platform APIs
 * alone. The helper builds a one-track playlist, puts its item, the folder and the ringtone type
 * into an Intent, and runs the service's work at once on the test thread. It then asks
 * RingtoneManager for the new default sound of that type and reads that row back through the
 * content resolver. The one test serves four bytes from a local HTTP server on a free port, so the
 * service has to download the track before storing it.
 */
package com.solretia.son;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Setting a track as the default sound: the copy goes into the media store and becomes the
 * default of its type.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Used twice: as the playlist's folder and as the AUDIO_FOLDER extra sent to the service.
     */
    private static final String FOLDER = "Audio629448/playlist_1075169_794668_629448";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs the service on a one-track playlist, checks that the new default sound of the type is
     * flagged with column and holds the bytes expected, and returns it.
     */
    private void set(String uri, String type, int ringtoneType, String column, byte[] expected) throws IOException {
        // addTracks takes parallel arrays, one entry each here: the URI, the title "Tone", an
        // empty third field and the type; getItem(0) is that single track.
        AudioItem item = new Playlist.PlaylistExpander(FOLDER, "Test")
                .addTracks(new String[] {uri}, new String[] {"Tone"}, new String[] {""}, new String[] {type})
                .build().getItem(0);
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra("com.solretia.son.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.solretia.son.SetRingtoneService.AUDIO_FOLDER", FOLDER)
                .putExtra("com.solretia.son.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        // handleIntent runs the service's onHandleIntent on the calling thread, so the default
        // sound is already set when the next line reads it.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, ringtoneType);
        assertNotNull(sound);
        // The query asks for the flag column alone, so getInt(0) below reads that flag, for
        // example IS_ALARM in the alarm test.
        Cursor cursor = context.getContentResolver().query(sound, new String[] {column}, null, null, null);
        assertTrue(cursor.moveToFirst());
        // The stored row must carry the flag as 1, which shows it was filed as this kind of sound
        // and not only copied.
        assertEquals(1, cursor.getInt(0));
        cursor.close();
        InputStream in = context.getContentResolver().openInputStream(sound);
        // Compares the stored content byte for byte with what the source gave, so a truncated or
        // empty copy fails here.
        assertArrayEquals(expected, in.readAllBytes());
        in.close();
    }

    @Test
    public void aRemoteFileIsDownloadedForTheAlarm() throws IOException {
        final byte[] body = {1, 2, 3, 4};
        // Port 0 lets the system pick a free port, read back below; a backlog of 0 means the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The declared length equals the body, 4 bytes, so the client reads exactly these
                // bytes and the stream then ends.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        // The URL is built from the port actually bound; type "file" with TYPE_ALARM makes the
        // helper check IS_ALARM and expect the four served bytes.
        try {
            set("http://127.0.0.1:" + server.getAddress().getPort() + "/bell.wav", "file",
                    RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, body);
        } finally {
            // Runs even when an assertion fails, so the port is freed; 0 means no wait for open
            // exchanges.
            server.stop(0);
        }
    }
}
