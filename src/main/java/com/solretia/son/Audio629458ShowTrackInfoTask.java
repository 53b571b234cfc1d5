/*
 * A Runnable that removes dialog 3 of an Audio629458, resets and prepares the track-info dialog,
 * and fills it with only one AudioItem's title and description. updateTrackInfoViews runs before
 * showingTrackInfo is set and dialog 2 is shown.
 */
package com.solretia.son;

final class Audio629458ShowTrackInfoTask implements Runnable {
	final AudioItem item;
	final Audio629458 activity;

	Audio629458ShowTrackInfoTask(Audio629458 audio629458, AudioItem audioitem) {
		this.activity = audio629458;
		this.item = audioitem;
	}

	@Override
	public final void run() {
		// Shows the item's title and description with every other field cleared, unlike the
		// callback path that fills them from track info.
		this.activity.removeDialog(3);
		this.activity.resetTrackInfo();
		// Prepared before any field is written.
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
