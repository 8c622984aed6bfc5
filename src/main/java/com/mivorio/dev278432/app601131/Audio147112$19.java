/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class Audio147112$19
    implements Runnable
{
    final Audio147112 owner;

    Audio147112$19(Audio147112 audio147112)
    {
        super();
        owner = audio147112;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
