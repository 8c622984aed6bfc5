package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class Audio147077$19 implements Runnable {
    final Audio147077 this$0;
    
    Audio147077$19(Audio147077 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        // Only dialog 3 is closed and a toast is shown; no track fields are changed.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
