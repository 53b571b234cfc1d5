package com.solretia.son;

/**
 * Receives TrackInfo objects and shows them in the track info dialog.
 */
final class TrackInfoCallback implements TrackInfoListener {

    private final Audio629454 audio;

    private final AudioItem item;

    TrackInfoCallback(Audio629454 audio, AudioItem item) {

        this.audio = audio;
        this.item = item;

    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // Dismiss the progress dialog
        audio.removeDialog(3);

        audio.resetTrackInfo();

        audio.trackTitle = item.title;

        // A null trackInfo blanks artist, album and year, so values from the previously shown
        // track do not linger in the dialog.
        if (trackInfo != null) {

            audio.trackArtist = trackInfo.artist;

            audio.trackAlbum = trackInfo.album;

            audio.trackYear = trackInfo.year;

        } // end if

        else {

            audio.trackArtist = "";

            audio.trackAlbum = "";

            audio.trackYear = "";

        } // end else

        // Always cleared, since a playlist item has no Shoutcast detail here.
        audio.trackShoutcast = "";

        audio.trackDescription = item.description;

        audio.updateTrackInfoViews();

        audio.showingTrackInfo = true;

        audio.prepareTrackInfoDialog();

        // Show the track info dialog
        audio.showDialog(2);

    } // end onTrackInfo()

} // end class
