/*
 * Turns a TrackInfo result for one AudioItem into the Audio629455 track-info display. It removes
 * dialog 3 and resets the shared trackInfo fields. It then takes title and description from the
 * item and artist, album and year from the result, and clears the Shoutcast field. Last, it
 * refreshes the views, sets showingTrackInfo and shows dialog 2.
 */
package com.solretia.son;

/**
 * This listener receives the TrackInfo retrieved for an item and shows
 * it in the track information dialog.
 */
final class Audio629455TrackInfoCallback implements TrackInfoListener {  
	Audio629455TrackInfoCallback(final Audio629455 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Stop the progress display
		audio.removeDialog(3);

		audio.resetTrackInfo();

		// Set the streams track information
		audio.trackInfoTitle = item.title;

		// Use the retrieved information if there is any
		if(null != trackInfo) {
			// The non-null result is copied field by field as it is, so a null artist, album or
			// year in it is passed on unchanged.
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			// With no retrieved information the fields are blanked, so values from an earlier
			// track are not shown.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		// Set on both branches, so this path never fills the Shoutcast field.
		audio.trackInfoShoutcast = "";

		// Add the item description
		audio.trackInfoDescription = item.description;

		audio.updateTrackInfoViews();

		// Indicate that the track information is showing
		audio.showingTrackInfo = true;			

		// The dialog is prepared after the fields and display are updated. It is shown only after
		// showingTrackInfo is set.
		audio.prepareTrackInfoDialog();

		// Show the track information dialog
		audio.showDialog(2);
	}

	final Audio629455 audio;

	final AudioItem item;
}
