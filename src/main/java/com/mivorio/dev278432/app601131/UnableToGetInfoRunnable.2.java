/*
 * Closes dialog 3 and reports the failure only through a long toast built from the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Audio147117 audio;

    UnableToGetInfoRunnable(Audio147117 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // No track info dialog follows.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
