/*
 * Fills the track info fields from a TrackInfo result, blanking artist, album and year when it is
 * null, then refreshes the views and replaces dialog 3 with dialog 2. Unlike the fallback
 * runnable, prepareTrackInfoDialog runs after the fields and views are set, just before
 * showDialog.
 */
package com.solretia.son;

final class TrackInfoDialogListener implements TrackInfoListener{
	final Audio629461 audio;
	final AudioItem item;
	
	TrackInfoDialogListener(Audio629461 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
        	audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
        	audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        	audio.prepareTrackInfoDialog();
        	audio.showDialog(2);
    }
};
