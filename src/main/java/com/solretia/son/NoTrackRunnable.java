/*
 * Drops dialog 3 of the Audio629459 screen and tells the user in a long toast that no track info
 * was obtained.
 */
package com.solretia.son;

import android.widget.Toast;

final class NoTrackRunnable
  implements Runnable
{
  final Audio629459 outer;

  
  NoTrackRunnable(Audio629459 activity)
  {
    this.outer = activity;
  }
  
  @Override
  public final void run()
  {
    // Dialog 3 is removed before the toast so it does not stay open.
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
