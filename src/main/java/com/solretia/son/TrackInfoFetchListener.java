/*
 * Forwards stream-info fetch results for one AudioItem to the Audio629459 activity: loaded info is
 * shown, and errors with code -3 or -1 store their HTML in lastHtml.
 */
package com.solretia.son;

final class TrackInfoFetchListener implements StreamInfoLoader.FetchListener
{
  final Audio629459 outer;
  
  final AudioItem item;
  
  
  TrackInfoFetchListener(Audio629459 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void onInfoLoaded(ShoutcastInfo info)
  {
    this.outer.showTrackInfo(this.item, info);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    if ((code == -3) || (code == -1))
      this.outer.lastHtml = html;
  }
}
