/*
 * Relays one StreamInfoLoader fetch for an AudioItem to an Audio629458. A loaded ShoutcastInfo
 * goes with the item to showTrackInfo, and a failure with code -3 or -1 stores its HTML in the
 * activity's lastHtml field.
 */
package com.solretia.son;

final class Audio629458FetchCallback implements StreamInfoLoader.FetchListener {
	final AudioItem item;
	final Audio629458 activity;

	Audio629458FetchCallback(Audio629458 audio629458, AudioItem audioitem) {
		this.activity = audio629458;
		this.item = audioitem;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo playlistdata) {
		// Passes the item this callback was created with along with the loaded data.
		this.activity.showTrackInfo(this.item, playlistdata);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the returned HTML. Any other failure code is ignored.
		if (code == -3 || code == -1) {
			this.activity.lastHtml = html;
			return;
		}
	}
}
