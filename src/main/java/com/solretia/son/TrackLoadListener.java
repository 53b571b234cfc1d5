package com.solretia.son;

/**
 * Passes playlist data fetched for a track on to the activity.
 */
final class TrackLoadListener implements PlaylistDataFetcher.PlaylistLoadListener {

    // Received track item
    private final AudioItem item;

    private final Audio629454 audio;

    TrackLoadListener(Audio629454 audio, AudioItem item) {

        this.audio = audio;
        this.item = item;

    }

    @Override
    public final void onFetched(PlaylistData playlistData) {

        audio.onPlaylistDataFetched(item, playlistData);

    } // end onFetched()

    @Override
    public final void onFetchError(String location, int responseCode) {

        // Only codes -1 and -3 store the location in lastUrl. Every other failure code is ignored.
        if (responseCode == -3 || responseCode == -1) {

            audio.lastUrl = location;

        } // end if

    } // end onFetchError()

} // end class
