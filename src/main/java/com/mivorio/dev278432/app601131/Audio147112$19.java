package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class Audio147112$19
    implements Runnable
{
    final Audio147112 this$0;

    Audio147112$19(Audio147112 audio147112)
    {
        super();
        this$0 = audio147112;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
