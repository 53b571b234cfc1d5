package com.solretia.son;

/**
 * Shows only the item's own title and description, with every other info field blank.
 */
final class Audio629452ShowTrackInfoTask implements Runnable {
	Audio629452ShowTrackInfoTask(Audio629452 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	final Audio629452 activity;
	final AudioItem item;

	@Override
	public final void run() {
		// 3: loading dialog, 2: track info dialog
		activity.removeDialog(3);
		Audio629452.resetTrackInfo(activity);
		// The refresh runs here before showingTrackInfo is set to true, unlike in
		// DialogTrackInfoCallback.
		Audio629452.refreshTrackInfoState(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio629452.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);

	}
}
