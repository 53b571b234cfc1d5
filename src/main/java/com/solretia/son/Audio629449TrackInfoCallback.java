/*
 * Listener for a track-info lookup on Audio629449. It removes dialog 3 and resets the fields. The
 * title and description come from the item, and artist, album and year from the result when one
 * arrives. It then updates the views, sets showingTrackInfo and shows dialog 2.
 */
package com.solretia.son;

    /**
     * Fills the owner's track-info fields before showDialog(2), because the dialog reads them when
     * it is built.
     */
    final class Audio629449TrackInfoCallback implements TrackInfoListener {
        final Audio629449 owner;
        final AudioItem item;

        Audio629449TrackInfoCallback(Audio629449 audio629449, AudioItem audioitem) {
            owner = audio629449;
            item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo) {
            owner.removeDialog(3);
            // resetTrackInfo runs before any field is written, so the values assigned below are
            // the ones left in place.
            owner.resetTrackInfo();
            owner.trackInfoTitle = item.title;
            // A null result blanks artist, album and year. The Shoutcast field is blank in both
            // cases.
            if (trackinfo != null) {
                owner.trackInfoArtist = trackinfo.artist;
                owner.trackInfoAlbum = trackinfo.album;
                owner.trackInfoYear = trackinfo.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            // No prepareTrackInfoDialog call is made on this path before the dialog is shown.
            owner.updateTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }
