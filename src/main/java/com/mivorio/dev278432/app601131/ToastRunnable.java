/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class ToastRunnable implements Runnable {
    private final Audio147107 activity;

    ToastRunnable(Audio147107 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
