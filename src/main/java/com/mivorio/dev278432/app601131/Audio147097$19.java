/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class Audio147097$19 implements Runnable {
    final Audio147097 owner;

    Audio147097$19(Audio147097 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
