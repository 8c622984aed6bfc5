/*
 * Removes dialog 3 from the owner and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {

	final Audio147116 owner;

	ToastErrorRunnable(Audio147116 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
