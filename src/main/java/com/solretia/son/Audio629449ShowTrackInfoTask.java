/*
 * Runnable on Audio629449 that removes dialog 3 and resets the owner's track info. It writes only
 * the item's title and description, refreshes the views, sets showingTrackInfo and shows dialog 2.
 */
package com.solretia.son;

    /**
     * Fallback that shows the track-info dialog using only the item's title and description. Every
     * fetched field is blanked first.
     */
    final class Audio629449ShowTrackInfoTask
        implements Runnable {

        final Audio629449 owner;
        final AudioItem item;

        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.resetTrackInfo();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            // No prepareTrackInfoDialog call is made on this path; the views are refreshed and the
            // dialog shown straight after the fields are set.
            owner.updateTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }

        Audio629449ShowTrackInfoTask(Audio629449 audio629449, AudioItem audioitem) {
            owner = audio629449;
            item = audioitem;
        }
    }
