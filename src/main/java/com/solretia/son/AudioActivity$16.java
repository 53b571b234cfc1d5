package com.solretia.son;

/**
 * This listener receives the ShoutcastInfo fetched for an item and keeps
 * the fetched HTML for certain result codes.
 */
final class AudioActivity$16 implements ShoutcastInfoFetcher.FetchListener {  
	AudioActivity$16(final AudioActivity audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfoReceived(final ShoutcastInfo shoutcastInfo) {
		audio.showTrackInfo(item, shoutcastInfo);
	}
	
	@Override
	public final void onHtmlReceived(final String infoHtml, int responseCode) {
		// Keep the HTML only for these result codes
		if ((-3 == responseCode) ||
			(-1 == responseCode)) {
			// Only result codes -3 and -1 replace lastInfoHtml; any other code leaves the earlier
			// HTML in place.
			audio.lastInfoHtml = infoHtml;
		}
	}

	final AudioActivity audio;

	final AudioItem item;
}
