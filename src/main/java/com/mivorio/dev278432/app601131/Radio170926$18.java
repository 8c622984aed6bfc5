package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class Radio170926$18 implements Runnable {
    final Radio170926 this$0;

    Radio170926$18(Radio170926 radio) {
        this.this$0 = radio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
