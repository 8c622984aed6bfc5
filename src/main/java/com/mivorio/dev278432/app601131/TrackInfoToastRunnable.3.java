/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * leaving the track fields unchanged.
 */
package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class TrackInfoToastRunnable implements Runnable {
    final Podcast22032 podcast;
    
    TrackInfoToastRunnable(Podcast22032 podcast) {
        this.podcast = podcast;
    }
    
    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
