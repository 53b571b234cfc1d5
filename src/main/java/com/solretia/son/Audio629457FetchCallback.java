/*
 * Relays one StreamInfoLoader fetch for an AudioItem to an Audio629457. Success passes the item
 * and its ShoutcastInfo to showTrackInfo, and a failure may store its text in the activity's
 * lastBadHtml field.
 */
package com.solretia.son;

/**
 * Load listener that shows the given item's track info once its stream info arrives.
 */
final class Audio629457FetchCallback
implements StreamInfoLoader.FetchListener {
    final AudioItem item;
    final Audio629457 activity;

    Audio629457FetchCallback(Audio629457 audioActivity, AudioItem audioItem) {
        this.activity = audioActivity;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo playlistData) {
        this.activity.showTrackInfo(this.item, playlistData);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the url in lastBadHtml. Other codes are ignored.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
