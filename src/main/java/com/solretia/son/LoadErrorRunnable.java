/*
 * Closes dialog 3 and opens dialog 2 with the item's details. The track info is reset and
 * prepared, title and description come from the item, artist, album, year and shoutcast are
 * blanked, and the views are updated before the dialog shows.
 */
package com.solretia.son;

final class LoadErrorRunnable
  implements Runnable
{
  final Audio629459 outer;
  
  final AudioItem item;
  
  
  LoadErrorRunnable(Audio629459 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.resetTrackInfo();
    this.outer.prepareTrackInfoDialog();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.updateTrackInfoViews();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
