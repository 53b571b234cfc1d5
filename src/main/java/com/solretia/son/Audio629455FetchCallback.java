/*
 * Bridges one StreamInfoLoader fetch for an AudioItem back to its Audio629455. A loaded
 * ShoutcastInfo goes with the item to showTrackInfo. A failure may store its HTML in the
 * activity's shared lastInfoHtml field, where a later failure with a matching code overwrites it.
 */
package com.solretia.son;

/**
 * This listener receives the ShoutcastInfo fetched for an item and keeps
 * the fetched HTML for certain result codes.
 */
final class Audio629455FetchCallback implements StreamInfoLoader.FetchListener {  
	Audio629455FetchCallback(final Audio629455 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(final ShoutcastInfo shoutcastInfo) {
		audio.showTrackInfo(item, shoutcastInfo);
	}
	
	@Override
	public final void onError(final String infoHtml, int responseCode) {
		// Keep the HTML only for these result codes
		if ((-3 == responseCode) ||
			(-1 == responseCode)) {
			// Only result codes -3 and -1 replace lastInfoHtml; any other code leaves the earlier
			// HTML in place.
			audio.lastInfoHtml = infoHtml;
		}
	}

	final Audio629455 audio;

	final AudioItem item;
}
