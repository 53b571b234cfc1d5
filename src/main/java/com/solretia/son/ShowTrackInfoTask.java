package com.solretia.son;

/**
 * Shows the track info dialog with only the title and description of an item.
 */
final class ShowTrackInfoTask implements Runnable {

    private final Audio629454 audio;
    private final AudioItem item;

    ShowTrackInfoTask(Audio629454 audio, AudioItem item) {

        this.audio = audio;
        this.item = item;

    }

    @Override
    public final void run() {

        // Dismiss the progress dialog
        audio.removeDialog(3);

        audio.resetTrackInfo();

        // Here the dialog is reset before the fields are filled, while TrackInfoCallback resets it
        // afterwards.
        audio.prepareTrackInfoDialog();

        // Only title and description come from the item; every detail field is blanked.
        audio.trackTitle = item.title;

        // No track detail information is available
        audio.trackArtist = "";

        audio.trackAlbum = "";

        audio.trackYear = "";

        audio.trackShoutcast = "";

        audio.trackDescription = item.description;

        audio.updateTrackInfoViews();

        audio.showingTrackInfo = true;

        // Show the track info dialog
        audio.showDialog(2);

    } // end run()

} // end class
