package com.solretia.son;

final class ShoutcastCallback implements StreamInfoLoader.FetchListener {
	final Audio629448 this$0;
	final AudioItem val$item;

	ShoutcastCallback(Audio629448 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.val$item = item;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo playlistData) {
		this.this$0.showTrackInfo(this.val$item, playlistData);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 store the message. All other codes are ignored.
		if ((code == -3) || (code == -1)) {
			this.this$0.lastInfoHtml = message;
		}
	}
}
