package com.mivorio.dev278432.app601131;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that no track info could be read.
 */
final class Podcast22031_TrackInfoToastRunnable implements Runnable {
    final Podcast22031 podcast;

    Podcast22031_TrackInfoToastRunnable(Podcast22031 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        // No track info dialog is shown on this path. The user only sees the toast.
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
