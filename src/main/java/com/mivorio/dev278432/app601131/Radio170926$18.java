/*
 * Runnable that removes dialog 3 on the owner and shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class Radio170926$18 implements Runnable {
    final Radio170926 owner;

    Radio170926$18(Radio170926 radio) {
        this.owner = radio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
