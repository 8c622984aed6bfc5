package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class Podcast22030$18 implements Runnable
{
    final Podcast22030 this$0;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Podcast22030$18(Podcast22030 podcast)
    {
        this.this$0 = podcast;
    }
}
