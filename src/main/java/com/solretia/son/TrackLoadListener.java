package com.solretia.son;

/**
 * Passes the stream info fetched for a track on to the activity.
 */
final class TrackLoadListener implements StreamInfoLoader.FetchListener {

    // Received track item
    private final AudioItem item;

    private final Audio629454 audio;

    TrackLoadListener(Audio629454 audio, AudioItem item) {

        this.audio = audio;
        this.item = item;

    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo playlistData) {

        audio.showTrackInfo(item, playlistData);

    } // end onInfoLoaded()

    @Override
    public final void onError(String location, int responseCode) {

        // Only codes -1 and -3 store the location in lastUrl. Every other failure code is ignored.
        if (responseCode == -3 || responseCode == -1) {

            audio.lastUrl = location;

        } // end if

    } // end onError()

} // end class
