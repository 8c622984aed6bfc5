/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be obtained, with the
 * podcast object serving as the toast's context.
 */
package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable {

	final Podcast22043 podcast;
	
	TrackInfoUnavailableRunnable(Podcast22043 podcast) {
		
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
