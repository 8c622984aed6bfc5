package com.mivorio.dev278432.app601131;

import android.widget.Toast;

/**
 * Error path that removes dialog 3 and shows a long toast instead of track info.
 */
final class Audio147073$19
    implements Runnable
{

    final Audio147073 this$0;

    Audio147073$19(Audio147073 audio147073)
    {
        this$0 = audio147073;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
