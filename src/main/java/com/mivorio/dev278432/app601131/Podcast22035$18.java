/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class Podcast22035$18 implements Runnable{
	final Podcast22035 owner;
	Podcast22035$18(Podcast22035 context){
		this.owner=context;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
