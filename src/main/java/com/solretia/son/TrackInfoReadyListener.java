/*
 * Fills the Audio629459 activity's track-info fields from one AudioItem and an optional TrackInfo,
 * then refreshes the views and shows the dialog.
 */
package com.solretia.son;

final class TrackInfoReadyListener implements TrackInfoListener
{
  final Audio629459 outer;
  
  final AudioItem item;
  
  
  TrackInfoReadyListener(Audio629459 activity, AudioItem audioItem)
  {
    outer = activity;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    outer.removeDialog(3);
    outer.resetTrackInfo();
    outer.trackInfoTitle = item.title;
    // A null trackInfo clears artist, album and year to empty strings, while the title and
    // description always come from the item.
    if (trackInfo != null)
    {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.prepareTrackInfoDialog();
    outer.showDialog(2);
  }
}
