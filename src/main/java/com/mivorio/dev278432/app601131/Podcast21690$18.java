/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class Podcast21690$18 implements Runnable {
    final Podcast21690 owner;

    Podcast21690$18(Podcast21690 podcast) {
        super();
        this.owner = podcast;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
