/*
 * Passes a StreamInfoLoader result on to the Audio629448 screen. A status line is shown as track
 * info for the item; after an error, only the message is stored.
 */
package com.solretia.son;

final class ShoutcastCallback implements StreamInfoLoader.FetchListener {
	final Audio629448 activity;
	final AudioItem item;

	ShoutcastCallback(Audio629448 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo playlistData) {
		// After an error the loader also calls this with null, so showTrackInfo must accept a null
		// status.
		this.activity.showTrackInfo(this.item, playlistData);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 store the message. All other codes are ignored.
		if ((code == -3) || (code == -1)) {
			// The loader passes the stream URL as this string. Codes -1 and -3 are NOT_STATUS_PAGE
			// and MALFORMED_LINE. IO_ERROR (-2) leaves lastInfoHtml as it was.
			this.activity.lastInfoHtml = message;
		}
	}
}
