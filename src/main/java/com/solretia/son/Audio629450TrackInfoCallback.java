/*
 * Fills the owner's track-info fields from a TrackInfo result for one item and then shows dialog
 * 2. When the result is null, artist, album and year fall back to empty strings.
 */
package com.solretia.son;

final class Audio629450TrackInfoCallback implements TrackInfoListener {
    final Audio629450 owner;
    final AudioItem item;

    Audio629450TrackInfoCallback(Audio629450 audio629450, AudioItem audioItem) {
        owner = audio629450;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackTitle = item.title;
        if (trackInfo != null) {
            owner.artist = trackInfo.artist;
            owner.album = trackInfo.album;
            owner.year = trackInfo.year;
        } else {
            owner.artist = "";
            owner.album = "";
            owner.year = "";
        }
        owner.shoutcast = "";
        owner.description = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // Here prepareTrackInfoDialog runs after the fields are set, which is the reverse of the
        // order used in the show-track-info task.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
