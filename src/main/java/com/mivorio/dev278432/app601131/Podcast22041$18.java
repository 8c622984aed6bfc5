/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class Podcast22041$18 implements Runnable {

	final Podcast22041 podcast;

	Podcast22041$18(final Podcast22041 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
