/*
 * Shows a TrackInfo result for one AudioItem in an Audio629458. After removing dialog 3 and
 * resetting the track-info fields, it takes title and description from the item and artist, album
 * and year from the result, or blanks them when the result is null. It then clears the Shoutcast
 * field, refreshes the views, sets showingTrackInfo, prepares the dialog and shows dialog 2.
 */
package com.solretia.son;

final class Audio629458TrackInfoCallback implements TrackInfoListener {
	final AudioItem item;
	final Audio629458 activity;

	Audio629458TrackInfoCallback(Audio629458 audio629458, AudioItem audioitem) {
		this.activity = audio629458;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.activity.removeDialog(3);
		this.activity.resetTrackInfo();
		this.activity.trackInfoTitle = this.item.title;
		// With no track info, artist, album and year become empty strings rather than keeping
		// earlier values.
		if (trackinfo != null) {
			this.activity.trackInfoArtist = trackinfo.artist;
			this.activity.trackInfoAlbum = trackinfo.album;
			this.activity.trackInfoYear = trackinfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.updateTrackInfoViews();
		// The flag is set before showDialog(2) runs.
		this.activity.showingTrackInfo = true;
		this.activity.prepareTrackInfoDialog();
		this.activity.showDialog(2);
	}
}
