/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying the track info could
 * not be obtained.
 */
package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class Audio147065$19 implements Runnable {

    final Audio147065 owner;

    Audio147065$19(Audio147065 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
