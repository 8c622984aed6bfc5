/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched, using the
 * outer object as the context.
 */
package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class Audio147078$19 implements Runnable {
    final Audio147078 outer;

    Audio147078$19(Audio147078 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
