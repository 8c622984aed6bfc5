/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class Podcast22045$18 implements Runnable {

	final Podcast22045 podcast;
	
	Podcast22045$18(Podcast22045 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
