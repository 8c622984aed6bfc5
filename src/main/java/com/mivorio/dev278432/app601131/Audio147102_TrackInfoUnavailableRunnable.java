/*
 * Closes the owner's dialog 3 and shows the unable_to_get_track_info string as a long toast; it
 * fills no track info fields and opens no other dialog.
 */
package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class Audio147102_TrackInfoUnavailableRunnable implements Runnable {
    /** The activity that asked for the track info */
    private final Audio147102 owner;
    
    Audio147102_TrackInfoUnavailableRunnable(final Audio147102 owner) {
        this.owner = owner;
    }

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
