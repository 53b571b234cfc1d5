/*
 * A Runnable that removes dialog 3 of an Audio629457 and resets and prepares the track-info
 * dialog. It writes the item's title and description into the activity's shared trackInfo fields,
 * leaving the rest blank. It then updates the views, sets showingTrackInfo and shows dialog 2.
 */
package com.solretia.son;

/**
 * Fallback that shows the track info dialog with only the item's title and description, leaving
 * the other fields blank.
 */
final class Audio629457ShowTrackInfoTask
implements Runnable {
    final AudioItem item;
    final Audio629457 activity;

    Audio629457ShowTrackInfoTask(Audio629457 audioActivity, AudioItem audioItem) {
        this.activity = audioActivity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        // The dialog is prepared before the fields are written, the reverse of the order in
        // Audio629457TrackInfoCallback.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
