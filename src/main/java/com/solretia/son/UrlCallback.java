/*
 * Fills the Audio629448 screen's track-info fields from a UrlMetadataTask result and then opens
 * the info dialog.
 */
package com.solretia.son;

final class UrlCallback implements TrackInfoListener {
	final Audio629448 activity;
	final AudioItem item;

	UrlCallback(Audio629448 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * A null trackInfo gives an empty artist, album and year. Title and description always come
	 * from the item. All fields are set before showingTrackInfo and showDialog(2).
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.resetTrackInfo();
		// trackInfo.title is never used here; the dialog always shows the playlist item's title.
		this.activity.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			// A non-null result can still carry null tags, which are passed on as they are.
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// Clearing the stream status keeps a status from an earlier stream lookup out of a file's
		// dialog.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// The views are updated and showingTrackInfo is set before the dialog is prepared and
		// shown, so both see the new values.
		this.activity.updateTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.prepareTrackInfoDialog();
		this.activity.showDialog(2);
	}
}
