/*
 * A Runnable that removes dialog 3 on the given Audio147108 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class Audio147108$19 implements Runnable {
    final Audio147108 audio;

    Audio147108$19(Audio147108 audio147108) {
        this.audio = audio147108;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
