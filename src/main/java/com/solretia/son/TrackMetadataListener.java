/*
 * Relays a stream-info fetch to the activity: loaded data goes to showTrackInfo with the item.
 */
package com.solretia.son;

final class TrackMetadataListener implements StreamInfoLoader.FetchListener {
	TrackMetadataListener(Audio629452 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	final Audio629452 activity;
	final AudioItem item;

	@Override
	public final void onInfoLoaded(ShoutcastInfo data) {
		activity.showTrackInfo(item, data);
	}

	@Override
	public final void onError(String data, int status) {
		// Only statuses -3 and -1 keep the text in lastBadHtml; other errors are dropped.
		if (status == -3 || status == -1) {
			activity.lastBadHtml = data;
		}
	}
}
