/*
 * A Runnable that fills the shared track-info fields of an Audio629455 from one AudioItem and
 * opens dialog 2 after removing dialog 3. It resets and prepares the dialog before writing the
 * fields, then pushes them to the views with updateTrackInfoViews before it sets showingTrackInfo
 * and shows the dialog.
 */
package com.solretia.son;

/**
 * Shows only the track information held by the item.
 */
final class Audio629455ShowTrackInfoTask implements Runnable {  
	Audio629455ShowTrackInfoTask(final Audio629455 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Stop the progress display
		audio.removeDialog(3);

		audio.resetTrackInfo();

		// Unlike Audio629455TrackInfoCallback, prepareTrackInfoDialog runs here before the fields
		// are set, not after.
		audio.prepareTrackInfoDialog();

		// Set the streams track information
		audio.trackInfoTitle = item.title;
		// Only the item's title and description are shown; artist, album, year and Shoutcast
		// fields are always blank here.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear  = "";
		audio.trackInfoShoutcast  = "";

		// Add the item description
		audio.trackInfoDescription = item.description;

		audio.updateTrackInfoViews();

		// Indicate that the track information is showing
		audio.showingTrackInfo = true;			

		// Show the track information dialog
		audio.showDialog(2);
	}

	final Audio629455 audio;

	final AudioItem item;	
}
