/*
 * Removes dialog 3 and shows a long toast reporting that track info could not be retrieved.
 */
package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class Audio147077$19 implements Runnable {
    final Audio147077 owner;
    
    Audio147077$19(Audio147077 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
