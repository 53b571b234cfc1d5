/*
 * Turns a TrackInfo result for one AudioItem into the Audio629457 track-info display. It removes
 * dialog 3, resets the shared trackInfo fields and sets title and description from the item and
 * artist, album and year from the result. It then clears the Shoutcast field, refreshes the views,
 * sets showingTrackInfo, prepares the dialog and shows dialog 2.
 */
package com.solretia.son;

/**
 * Shows the track info dialog for the given item once its details arrive.
 */
final class Audio629457TrackInfoCallback
implements TrackInfoListener {
    final AudioItem item;
    final Audio629457 activity;

    Audio629457TrackInfoCallback(Audio629457 audioActivity, AudioItem audioItem) {
        this.activity = audioActivity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year. Title and description always come from the
        // item.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        // Set before showDialog so the dialog is built in the track-info state.
        this.activity.showingTrackInfo = true;
        // prepareTrackInfoDialog runs after the fields and views are set, the reverse of the order
        // in Audio629457ShowTrackInfoTask.
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
