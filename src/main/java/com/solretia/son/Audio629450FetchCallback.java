/*
 * Forwards stream info fetched for one audio item to its owner for display; on errors with id -3
 * or -1, it only stores the message in owner.lastBadHtml.
 */
package com.solretia.son;

final class Audio629450FetchCallback implements StreamInfoLoader.FetchListener {
    final Audio629450 owner;
    final AudioItem item;

    Audio629450FetchCallback(Audio629450 audio629450, AudioItem audioItem) {
        owner = audio629450;
        item = audioItem;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
        owner.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String msg, int id) {
        if (id == -3 || id == -1) {
            owner.lastBadHtml = msg;
        }
    }
}
