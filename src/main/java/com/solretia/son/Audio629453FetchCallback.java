/*
 * Receives a stream-info fetch for one item on Audio629453. Success passes the item and the
 * ShoutcastInfo to showTrackInfo; an error code of -3 or -1 stores the given string in lastHtml.
 */
package com.solretia.son;

final class Audio629453FetchCallback implements StreamInfoLoader.FetchListener {
	final Audio629453 outer;
	final AudioItem item;

	Audio629453FetchCallback(Audio629453 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo trackInfo) {
		this.outer.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String html, int error) {
		// Only errors -3 and -1 keep the returned HTML. Other errors leave lastHtml unchanged.
		if (error == -3 || error == -1) {
			this.outer.lastHtml = html;
		}
	}
}
