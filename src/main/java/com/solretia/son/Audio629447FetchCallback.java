/*
 * Receives the outcome of a stream-info fetch for one item. On success it hands the item and the
 * ShoutcastInfo to Audio629447.showTrackInfo; on failure it may record the URL in lastMetadataUrl.
 */
package com.solretia.son;

/**
 * This listener receives the ShoutcastInfo fetched for an item and keeps
 * the stream URL whose status page could not be read.
 */
final class Audio629447FetchCallback implements StreamInfoLoader.FetchListener {
	Audio629447FetchCallback(final Audio629447 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(final ShoutcastInfo shoutcastInfo) {
		// The item fixed at construction is the one paired with the result.
		audio.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(final String url, int responseCode) {
		// Only result codes -3 and -1 replace lastMetadataUrl; any other error may pass, so the
		// stream is asked again next time.
		if ((-3 == responseCode) ||
			(-1 == responseCode)) {
			audio.lastMetadataUrl = url;
		}
	}

	final Audio629447 audio;

	final AudioItem item;
}
