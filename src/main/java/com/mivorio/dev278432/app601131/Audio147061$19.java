package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class Audio147061$19 implements Runnable {

    final Audio147061 this$0;

    Audio147061$19(Audio147061 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
