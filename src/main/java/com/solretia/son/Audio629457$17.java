package com.solretia.son;

/**
 * Shows the track info dialog for the given item once its details arrive.
 */
final class Audio629457$17
implements TrackInfoListener {
    final AudioItem item;
    final Audio629457 this$0;

    Audio629457$17(Audio629457 audioActivity, AudioItem audioItem) {
        this.this$0 = audioActivity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year. Title and description always come from the
        // item.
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
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.updateTrackInfoViews();
        // Set before showDialog so the dialog is built in the track-info state.
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
