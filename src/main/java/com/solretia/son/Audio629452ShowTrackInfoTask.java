/*
 * Fallback runnable for Audio629452 that removes dialog 3, resets the track info and prepares the
 * dialog. It then writes the item's title and description with the rest empty, refreshes the views
 * and shows dialog 2.
 */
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
		activity.resetTrackInfo();
		// The refresh runs here before showingTrackInfo is set to true, unlike in
		// DialogTrackInfoCallback.
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);

	}
}
