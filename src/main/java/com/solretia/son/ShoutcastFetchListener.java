/*
 * Passes fetched Shoutcast info for one item on to showTrackInfo. For error codes -3 or -1 it
 * keeps the returned HTML in lastBadHtml, and it ignores any other error.
 */
package com.solretia.son;

final class ShoutcastFetchListener implements StreamInfoLoader.FetchListener{
	final Audio629461 audio;
	final AudioItem item;
	
	ShoutcastFetchListener(Audio629461 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
		audio.showTrackInfo(item, shoutcastInfo);
	}
	
	@Override
	public final void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = html;
        }
	}
};
