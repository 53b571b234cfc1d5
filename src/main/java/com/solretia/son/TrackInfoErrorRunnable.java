/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.solretia.son;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audio629456 activity;
  
  TrackInfoErrorRunnable(Audio629456 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Dialog 3 is dismissed first.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
