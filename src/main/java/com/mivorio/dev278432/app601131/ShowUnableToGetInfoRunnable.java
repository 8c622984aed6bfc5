/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, using the owner
 * as the context.
 */
package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class ShowUnableToGetInfoRunnable implements Runnable {
	final Audio147106 owner;

	ShowUnableToGetInfoRunnable(Audio147106 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
