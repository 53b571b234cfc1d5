/*
 * Reads a bundled asset's tags with MediaMetadataRetriever in doInBackground, then passes the
 * result, which may be null, to the listener in onPostExecute.
 */
package com.solretia.son;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset: execute(AssetFileDescriptor). The descriptor is closed when
 * the read ends. The listener gets null when the asset's tags cannot be read.
 */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only params[0] is read. Called with no arguments, this lookup throws before the try, so
        // nothing is released or closed.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the read to the asset's slice of the descriptor, since
            // an asset can sit inside a larger file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The finally block runs after either return. The retriever is released before the
            // descriptor closes, and a failed close does not change the result.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
