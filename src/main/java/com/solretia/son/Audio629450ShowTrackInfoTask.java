/*
 * Shows the owner's track-info dialog for one item from its title and description alone, with
 * artist, album, year and shoutcast set to empty.
 */
package com.solretia.son;

final class Audio629450ShowTrackInfoTask implements Runnable {
    final Audio629450 owner;
    final AudioItem item;

    Audio629450ShowTrackInfoTask(Audio629450 audio629450, AudioItem audioItem) {
        owner = audio629450;
        item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        owner.removeDialog(3);
        // Reset and prepare run before the fields are assigned, so updateTrackInfoViews shows this
        // item's values.
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackTitle = item.title;
        owner.artist = "";
        owner.album = "";
        owner.year = "";
        owner.shoutcast = "";
        owner.description = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
