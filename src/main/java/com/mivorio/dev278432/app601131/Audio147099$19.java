/*
 * Runnable that ends a track info request with a failure message instead of the info dialog.
 */
package com.mivorio.dev278432.app601131;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast.
 */
final class Audio147099$19 implements Runnable
{
    final Audio147099 activity;
    
    Audio147099$19(final Audio147099 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
