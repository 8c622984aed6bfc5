/*
 * Posted when there is no pending track. It removes progress dialog 3 and shows a long toast
 * saying the track info could not be loaded.
 */
package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class Audio147114_UnableToGetTrackInfoRunnable implements Runnable
{
    Audio147114_UnableToGetTrackInfoRunnable(Audio147114 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio147114 owner;
}
