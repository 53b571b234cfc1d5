/*
 * Turns a track-info lookup result into the activity's track-info dialog: title and description
 * come from the item, artist, album and year from the result, then the views are refreshed and the
 * dialog shown.
 */
package com.solretia.son;

final class DialogTrackInfoCallback implements TrackInfoListener {
	DialogTrackInfoCallback(Audio629452 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	final Audio629452 activity;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// 3: loading dialog, 2: track info dialog
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;

		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			// A null result still shows the dialog, with these three fields empty.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		// The flag is set before prepareTrackInfoDialog runs, so it sees the dialog as
		// showing.
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
