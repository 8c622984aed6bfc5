/*
 * Closes dialog 3 on the given podcast and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class Podcast22036$18 implements Runnable {

    Podcast22036$18(Podcast22036 podcast) {
        super();
        this.podcast= podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Podcast22036 podcast;
}
