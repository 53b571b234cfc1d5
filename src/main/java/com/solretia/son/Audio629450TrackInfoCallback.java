package com.solretia.son;

final class Audio629450TrackInfoCallback implements TrackInfoListener {
    final Audio629450 owner;
    final AudioItem item;

    Audio629450TrackInfoCallback(Audio629450 audio629450, AudioItem audioItem) {
        owner = audio629450;
        item = audioItem;
    }

    /**
     * Fields are filled before the views refresh, and dialog 3 is removed before dialog 2 is
     * shown. A null trackInfo blanks the artist, album and year.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio629450.resetTrackInfoState(owner);
        owner.trackTitle = item.title;
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio629450.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio629450.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
