/*
 * Removes dialog 3 and tells the user in a long toast that track info could not be fetched.
 */
package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class Podcast22044$18 implements Runnable {
    final Podcast22044 podcast;

     Podcast22044$18(Podcast22044 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
