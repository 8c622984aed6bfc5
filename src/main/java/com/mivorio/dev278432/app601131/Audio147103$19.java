/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class Audio147103$19 implements Runnable {
  final Audio147103 owner;

  Audio147103$19(Audio147103 audio147103) {
    this.owner = audio147103;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
