/*
 * Removes dialog 3 from the podcast and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class UnableToastRunnable implements Runnable {
	final Podcast21689 podcast;
	UnableToastRunnable(Podcast21689 podcast)
	{
		this.podcast = podcast;
	}
	
	@Override
	public void run() {
		podcast.removeDialog(3);
		Toast.makeText(
			podcast,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
