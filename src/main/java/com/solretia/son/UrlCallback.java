package com.solretia.son;

final class UrlCallback implements TrackInfoListener {
	final Audio629448 this$0;
	final AudioItem val$item;

	UrlCallback(Audio629448 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.val$item = item;
	}

	/**
	 * A null trackInfo gives an empty artist, album and year. Title and description always come
	 * from the item. All fields are set before showingTrackInfo and showDialog(2).
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfo();
		this.this$0.trackInfoTitle = this.val$item.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.prepareTrackInfoDialog();
		this.this$0.showDialog(2);
	}
}
