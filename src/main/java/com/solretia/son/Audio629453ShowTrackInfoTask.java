/*
 * Fallback runnable for Audio629453, used when only the item's own data can be shown.
 */
package com.solretia.son;

final class Audio629453ShowTrackInfoTask implements Runnable {
	final Audio629453 outer;
	final AudioItem item;

	Audio629453ShowTrackInfoTask(Audio629453 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows the dialog with only the item's title and description. Every other track-info
		// field is cleared.
		outer.removeDialog(3);
		outer.resetTrackInfo();
		// Here prepareTrackInfoDialog runs before the fields are written, whereas
		// Audio629453TrackInfoCallback calls it after them.
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = this.item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
