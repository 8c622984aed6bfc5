/*
 * Runnable that dismisses dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class Podcast22046_UnableToGetTrackInfoRunnable implements Runnable {
	final Podcast22046 podcast;
	
	Podcast22046_UnableToGetTrackInfoRunnable(final Podcast22046 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
