/*
 * Forwards stream-metadata results to the activity: loaded info goes to showTrackInfo, and for
 * error codes -1 and -3 the returned HTML is kept in lastTrackHtml.
 */
package com.solretia.son;

final class MetadataLoadCallback
  implements StreamInfoLoader.FetchListener
{
  final Audio629456 activity;
  final AudioItem item;
  
  MetadataLoadCallback(Audio629456 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onInfoLoaded(ShoutcastInfo data)
  {
    activity.showTrackInfo(item, data);
  }
  
  @Override
  public final void onError(String html, int errorCode)
  {
    if ((errorCode == -3) || (errorCode == -1)) {
      activity.lastTrackHtml = html;
    }
  }
}
