/*
 * Runs one ringtone request at a time on the IntentService worker thread. It picks the shared
 * folder and message strings from the type, opens the source, inserts a media store row, copies
 * the bytes into it and sets that row as the default sound. It reports the outcome twice: as a
 * local broadcast (RINGTONE_SET or ERROR) and as a toast posted to the main thread.
 */
package com.solretia.son;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the media store, in the shared ringtone, notification or alarm folder, and
 * makes it the default sound of that type. The screens check the preconditions (storage
 * mounted, not a live stream, the permissions) before they start it.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM = "com.solretia.son.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.solretia.son.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.solretia.son.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.solretia.son.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.solretia.son.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Takes AUDIO_ITEM, AUDIO_FOLDER (the playlist's asset folder) and RINGTONE_TYPE
     * (RingtoneManager's TYPE_RINGTONE 1, TYPE_NOTIFICATION 2 or TYPE_ALARM 4). An asset is copied
     * from the folder, any other track is downloaded from its URL.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Any type other than notification or alarm keeps the ringtone folder and strings set up
        // below.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String directory = Environment.DIRECTORY_RINGTONES;
        int typeName = R.string.ringtone;
        int done = R.string.audio_context_menu_ringtone;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            typeName = R.string.notification_sound;
            done = R.string.audio_context_menu_notification_sound;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            typeName = R.string.alarm_sound;
            done = R.string.audio_context_menu_alarm_sound;
        }
        String message;
        Intent result;
        try {
            // The source is opened before anything is inserted, so a missing asset or an
            // unreachable URL fails through the IOException branch without leaving a media store
            // row.
            InputStream in = item.isAsset()
                    ? getAssets().open(Playlist.assetPath(folder, item.uri))
                    : new URL(item.uri).openStream();
            // The file name is the last segment of the track URI. For example, ".../bells.mp3"
            // gives "bells.mp3", which also serves as the display name and as the name the MIME
            // type is guessed from.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // Exactly one of the three type flags is true when the type is 1, 2 or 4.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            File file = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store keeps the file in the shared folder of its type.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                // Before Q the file is written directly into the public folder and the row points
                // at it through DATA. mkdirs covers a folder that does not exist yet.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                // copy is never reached on this path, so the source stream has to be closed here.
                in.close();
                throw new IOException("The media store did not take " + name);
            }
            // copy closes both streams. Before Q it writes the file named in DATA; from Q on it
            // writes through the row's own output stream.
            copy(in, file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri));
            // This runs only after the copy has finished, so the default never points at a row
            // whose bytes are missing.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            message = getString(done) + ": " + item.title;
            result = new Intent(BROADCAST_RINGTONE_SET);
        } catch (IOException e) {
            // The message of an IOException becomes the user-visible text after the type's name.
            message = getString(typeName) + ": " + e.getMessage();
            result = new Intent(BROADCAST_ERROR);
        }
        // A local broadcast that carries a category matches only filters that list that category,
        // so receivers must declare CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        final String text = message;
        // The toast is posted to the main looper because onHandleIntent runs on a worker thread
        // that stops when the intent is done.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // The nested finally blocks close the input even if writing or closing the output throws.
        try {
            try {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
