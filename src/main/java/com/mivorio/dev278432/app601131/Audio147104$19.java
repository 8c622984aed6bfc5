package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class Audio147104$19
    implements Runnable
{

    Audio147104$19(Audio147104 audio147104)
    {
        activity = audio147104;
    }

    final Audio147104 activity;

    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed first so it does not stay up behind the toast.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
