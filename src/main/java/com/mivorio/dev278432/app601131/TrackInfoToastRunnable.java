/*
 * Removes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class TrackInfoToastRunnable implements Runnable {
    final Audio147076 owner;

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    TrackInfoToastRunnable(Audio147076 owner) {
        this.owner = owner;
    }
}
