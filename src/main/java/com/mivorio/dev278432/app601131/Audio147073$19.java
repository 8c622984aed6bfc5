/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class Audio147073$19
    implements Runnable
{

    final Audio147073 owner;

    Audio147073$19(Audio147073 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
