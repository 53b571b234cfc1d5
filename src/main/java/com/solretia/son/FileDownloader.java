/*
 * Runs each download request in IntentService order on one worker thread, streaming the URL's body
 * into the target file and announcing each stage as a local broadcast that copies the request's
 * extras. Cancel requests skip the wait in the queue through a static map of cancel times per URI.
 * The worker checks that map before starting and after each read, so a cancel sent while a
 * download runs takes effect within one buffer. A failed or cancelled download deletes its file.
 */
package com.solretia.son;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into the file TO_PATH, one request after another. Each step is a local
 * broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that carries the request's
 * extras back. A CANCEL start stops the download of its FROM_URI that was requested before the
 * cancel's TIMESTAMP, running or still queued.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.solretia.son.FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING = "com.solretia.son.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.solretia.son.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_PROGRESS = "com.solretia.son.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_CANCELLED = "com.solretia.son.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.solretia.son.FileDownloader.broadcast.ERROR";
    private static final String EXTRA_FROM_URI = "com.solretia.son.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.solretia.son.extra.TIMESTAMP";

    /** The time of the last cancel per URI. */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    private LocalBroadcastManager localBroadcast;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Noted here, because in the queue the cancel would wait until the download it stops
        // is over.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The map is written here on the main thread while the worker reads it, hence a static
            // concurrent map, and a later cancel for the same URI just overwrites the time. A
            // cancel without TIMESTAMP counts from now, so it stops every request for that URI
            // made so far.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // The cancel intent still enters the queue; onHandleIntent skips it there.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        // A request is cancelled when the last cancel is at or after its time. For example, a
        // request stamped 1000 is stopped by a cancel at 1500, while a request stamped 2000 still
        // runs. A request with no timestamp counts as 0, so any cancel of its URI stops it.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    private Intent reply(Intent request, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras, TO_PATH and FROM_URI included, go into the reply so receivers can
        // match it to their request.
        intent.putExtras(request);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;

        File file = new File(intent.getStringExtra("com.solretia.son.extra.TO_PATH"));
        if (isCancelled(intent)) {
            localBroadcast.sendBroadcast(reply(intent, BROADCAST_CANCELLED));
            return;
        }
        localBroadcast.sendBroadcast(reply(intent, BROADCAST_DOWNLOADING));

        HttpURLConnection connection = null;
        String error = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
            String accept = intent.getStringExtra("com.solretia.son.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // The type without its parameters, e.g. "text/html" of "text/html; charset=utf-8".
            String type = connection.getContentType() != null ? connection.getContentType().split(";")[0].trim() : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.solretia.son.extra.UNACCEPTABLE_MIME_TYPES");
            // Any 2xx code is success. For example, 404 gives the error "HTTP 404" plus the
            // server's message, and the body is not read.
            if (code / 100 != 2) {
                error = "HTTP " + code + " " + connection.getResponseMessage();
            } else if (unacceptable != null && unacceptable.contains(type)) {
                // A type listed in UNACCEPTABLE_MIME_TYPES, compared without its parameters, is an
                // error even with a 2xx code.
                error = "Unacceptable content type " + type;
            } else {
                // This is -1 when the server gives no length, and progress receivers get it
                // unchanged as TOTAL_BYTES.
                long total = connection.getContentLengthLong();
                long done = 0;
                long lastProgressTime = 0;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Checked once per buffer of up to 8192 bytes; the return still runs both
                        // finally blocks, which close the streams and disconnect.
                        if (isCancelled(intent)) {
                            out.close();
                            file.delete();
                            localBroadcast.sendBroadcast(reply(intent, BROADCAST_CANCELLED));
                            return;
                        }
                        out.write(buffer, 0, count);
                        done += count;
                        // At most two progress reports a second, which is what the progress
                        // notification can show.
                        long now = System.currentTimeMillis();
                        // lastProgressTime starts at 0, so the first buffer always sends a report.
                        if (now - lastProgressTime >= 500) {
                            lastProgressTime = now;
                            Intent progress = reply(intent, BROADCAST_PROGRESS);
                            progress.putExtra("com.solretia.son.extra.PROGRESS_BYTES", done);
                            progress.putExtra("com.solretia.son.extra.TOTAL_BYTES", total);
                            localBroadcast.sendBroadcast(progress);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
            }
        } catch (IOException e) {
            // Any I/O failure, including a failure to open the target file, becomes the error
            // text.
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // The file is deleted on every error, so no partial download stays at TO_PATH.
        if (error != null) {
            file.delete();
            Intent errorIntent = reply(intent, BROADCAST_ERROR);
            errorIntent.putExtra("com.solretia.son.extra.ERROR_MESSAGE", error);
            localBroadcast.sendBroadcast(errorIntent);
        } else {
            localBroadcast.sendBroadcast(reply(intent, BROADCAST_DOWNLOADED));
        }
    }
}
