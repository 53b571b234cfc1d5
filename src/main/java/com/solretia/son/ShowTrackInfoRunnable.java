package com.solretia.son;

final class ShowTrackInfoRunnable
  implements Runnable
{
  final Audio629456 activity;
  final AudioItem item;
  
  ShowTrackInfoRunnable(Audio629456 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Only title and description are shown. The other fields are blanked so nothing from a
    // previous track remains.
    activity.removeDialog(3);
    Audio629456.resetTrackInfo(activity);
    Audio629456.prepareTrackInfoDialog(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;

    Audio629456.updateTrackInfoViews(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
