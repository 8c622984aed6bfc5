/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {

    // Fields
    final Audio audio;

    // Constructors
    UnableToGetInfoRunnable(Audio audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
