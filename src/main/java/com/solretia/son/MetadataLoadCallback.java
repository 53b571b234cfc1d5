package com.solretia.son;

final class MetadataLoadCallback
  implements MetadataLoadTask.PlaylistLoadListener
{
  final Audio629456 activity;
  final AudioItem item;
  
  MetadataLoadCallback(Audio629456 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onPlaylistLoaded(PlaylistData data)
  {
    activity.showTrackInfo(item, data);
  }
  
  @Override
  public final void onPlaylistError(String html, int errorCode)
  {
    // Only codes -3 and -1 keep the returned HTML on the activity. Every other code discards it.
    if ((errorCode == -3) || (errorCode == -1)) {
      activity.lastTrackHtml = html;
    }
  }
}
