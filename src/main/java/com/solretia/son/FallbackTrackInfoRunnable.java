/*
 * Replaces dialog 3 with dialog 2 showing only the item's title and description. resetTrackInfo
 * clears old values and prepareTrackInfoDialog runs before the fields are set; artist, album, year
 * and Shoutcast are then blanked before the views refresh and showingTrackInfo is set.
 */
package com.solretia.son;

final class FallbackTrackInfoRunnable implements Runnable {
	final Audio629461 audio;
	final AudioItem item;
	
	FallbackTrackInfoRunnable(Audio629461 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
