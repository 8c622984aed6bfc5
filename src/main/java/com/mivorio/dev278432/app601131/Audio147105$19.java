/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained; no dialog
 * replaces it.
 */
package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class Audio147105$19 implements Runnable {
	final Audio147105 owner;

	Audio147105$19(Audio147105 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast
			.makeText(
					this.owner,
					R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG)
			.show();
	}
}
