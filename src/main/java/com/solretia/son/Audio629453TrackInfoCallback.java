/*
 * Listener for a track-info lookup on Audio629453. It takes the title and description from the
 * item and artist, album and year from the result, refreshes the views and shows dialog 2.
 */
package com.solretia.son;

final class Audio629453TrackInfoCallback implements TrackInfoListener {
	final Audio629453 outer;
	final AudioItem item;

	Audio629453TrackInfoCallback(Audio629453 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = this.item.title;
		// With no track info, the artist, album and year are cleared so values from a previously
		// shown item don't remain.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		// prepareTrackInfoDialog runs after showingTrackInfo is set and just before showDialog(2).
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
