package com.solretia.son;

final class Audio629453$17 implements TrackInfoListener {
	final Audio629453 outer;
	final AudioItem item;

	Audio629453$17(Audio629453 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio629453.hideTrackInfoProgress(outer);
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
		Audio629453.updateTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		Audio629453.refreshTrackInfoDialog(outer);
		outer.showDialog(2);
	}
}
