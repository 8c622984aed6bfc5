/*
 * Closes dialog 3 on the podcast and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class Podcast22037$18 implements java.lang.Runnable {
    final Podcast22037 podcast;

    Podcast22037$18(Podcast22037 podcast_) {
        podcast = podcast_;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
