/*
 * Closes the track-info loading dialog and shows a long toast saying track info is unavailable,
 * leaving the track-info fields untouched.
 */
package com.mivorio.dev278432.app601131;

import android.widget.Toast;

// -----------------------------------------------------------------------------------------

final class Podcast21687$18 implements Runnable {
    final Podcast21687 outer;

    Podcast21687$18(Podcast21687 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3); // track info loading dialog
        Toast.makeText(this.outer,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG)
            .show();
    }
}
