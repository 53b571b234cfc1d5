/*
 * Swaps dialog 3 for dialog 2 showing the item's own details. The track info is reset and
 * prepared, only title and description are filled from the item, the rest are set blank, and the
 * views are refreshed before the dialog is shown.
 */
package com.solretia.son;

final class ErrorRunnable implements Runnable {
	final Audio629448 activity;
	final AudioItem item;

	ErrorRunnable(Audio629448 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.resetTrackInfo();
		this.activity.prepareTrackInfoDialog();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.updateTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
