package com.solretia.son;

final class Audio629458$16 implements StreamInfoLoader.FetchListener {
	final AudioItem val$item;
	final Audio629458 this$0;

	Audio629458$16(Audio629458 audio629458, AudioItem audioitem) {
		this.this$0 = audio629458;
		this.val$item = audioitem;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo playlistdata) {
		// Passes the item this callback was created with along with the loaded data.
		this.this$0.showTrackInfo(this.val$item, playlistdata);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the returned HTML. Any other failure code is ignored.
		if (code == -3 || code == -1) {
			this.this$0.lastHtml = html;
			return;
		}
	}
}
