/*
 * Gives the track-info AsyncTasks their shared helpers. readTags copies four tags out of a
 * retriever whose data source is already set, and release frees the retriever without letting its
 * failure escape.
 */
package com.solretia.son;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info lookups (stream status and file tags). The screens keep the running one
 * in a raw field so that cancelling the progress dialog or onDestroy can cancel it; a cancelled
 * task calls no listener. Listeners are called on the main thread.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Reads title, artist, album and year from the retriever's data source. A missing tag is null.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata returns null for a tag the file lacks, so every field may come back null
        // even when the result itself is not null.
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // The exception is only logged, so a failed release never replaces the result the
            // caller is returning.
            e.printStackTrace();
        }
    }
}
