/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class Podcast21692$18
    implements Runnable {

    final Podcast21692 owner;

    Podcast21692$18(Podcast21692 podcast) {
        owner = podcast;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
