/*
 * Runnable that closes a dialog on the Podcast22040 screen and shows a long toast saying the track
 * info could not be obtained.
 */
package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class Podcast22040_ToastRunnable
  implements Runnable
{
  Podcast22040_ToastRunnable(Podcast22040 podcast)
  {
    this.podcast = podcast;
  }
  
  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
  
  final Podcast22040 podcast;
}
