/*
 * Shows looked-up track details in dialog 2 after removing dialog 3, taking title and description
 * from the item and artist, album and year from the TrackInfo; prepareTrackInfoDialog runs after
 * the views are updated.
 */
package com.solretia.son;

final class TrackInfoDialogCallback
  implements TrackInfoListener
{
  final Audio629456 activity;
  final AudioItem item;
  
  TrackInfoDialogCallback(Audio629456 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    activity.resetTrackInfo();
    activity.trackInfoTitle = item.title;
    // A null result still shows the dialog, with artist, album and year left blank.
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;

    activity.updateTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.prepareTrackInfoDialog();
    activity.showDialog(2);
  }
}
