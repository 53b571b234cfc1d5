package com.solretia.son;

final class TrackInfoDialogCallback
  implements DialogCallback
{
  final Audio629456 activity;
  final AudioItem item;
  
  TrackInfoDialogCallback(Audio629456 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    activity.removeDialog(3);
    Audio629456.resetTrackInfo(activity);
    activity.trackInfoTitle = item.title;
    // When trackInfo is null, artist, album and year are blanked, so values from an earlier track
    // are not shown.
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

    Audio629456.updateTrackInfoViews(activity);
    activity.showingTrackInfo = true;
    Audio629456.prepareTrackInfoDialog(activity);
    activity.showDialog(2);
  }
}
