/*
 * Fills the activity's track-info fields from the item's own title and description alone, blanking
 * artist, album, year and Shoutcast, then refreshes the views and shows dialog 2 after removing
 * dialog 3.
 */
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
    activity.removeDialog(3);
    activity.resetTrackInfo();
    activity.prepareTrackInfoDialog();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;

    activity.updateTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
