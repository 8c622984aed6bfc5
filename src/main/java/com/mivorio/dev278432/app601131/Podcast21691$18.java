/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable
{
    final Podcast21691 podcast;

    TrackInfoErrorToast(Podcast21691 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
