package com.solretia.son;

/**
 * Fallback that shows the track info dialog with only the item's title and description, leaving
 * the other fields blank.
 */
final class Audio629457$18
implements Runnable {
    final AudioItem item;
    final Audio629457 this$0;

    Audio629457$18(Audio629457 audioActivity, AudioItem audioItem) {
        this.this$0 = audioActivity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
