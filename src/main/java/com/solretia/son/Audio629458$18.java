package com.solretia.son;

final class Audio629458$18 implements Runnable {
	final AudioItem val$item;
	final Audio629458 this$0;

	Audio629458$18(Audio629458 audio629458, AudioItem audioitem) {
		this.this$0 = audio629458;
		this.val$item = audioitem;
	}

	@Override
	public final void run() {
		// Shows the item's title and description with every other field cleared, unlike the
		// callback path that fills them from track info.
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfo();
		this.this$0.prepareTrackInfoDialog();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
