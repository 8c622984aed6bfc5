/*
 * Removes the owner's progress dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class Audio147079_UnableToGetTrackInfoRunnable implements Runnable {

    final Audio147079 owner;

    Audio147079_UnableToGetTrackInfoRunnable(final Audio147079 owner) {

        this.owner = owner;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
