/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class Podcast22030$18 implements Runnable
{
    final Podcast22030 owner;

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Podcast22030$18(Podcast22030 podcast)
    {
        this.owner = podcast;
    }
}
