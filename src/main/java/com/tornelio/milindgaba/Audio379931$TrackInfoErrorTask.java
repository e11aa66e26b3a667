package com.tornelio.milindgaba;

import android.widget.Toast;

final class Audio379931$TrackInfoErrorTask
  implements Runnable
{
  final Audio379931 owner;
  
  Audio379931$TrackInfoErrorTask(Audio379931 activity)
  {
    owner = activity;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // Dismisses dialog 3 first. The duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
