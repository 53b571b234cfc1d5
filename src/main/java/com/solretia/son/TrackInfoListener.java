package com.solretia.son;

/**
 * Receives the tags that AssetMetadataTask or UrlMetadataTask read, on the main thread.
 */
interface TrackInfoListener {
    /**
     * @param info the tags, or null when the file could not be read
     */
    void onTrackInfo(TrackInfo info);
}
