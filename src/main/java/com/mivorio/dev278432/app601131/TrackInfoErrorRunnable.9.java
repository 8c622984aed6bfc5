/*
 * Runnable for a failed track-info lookup: it removes dialog 3 on the podcast and shows a long
 * toast with the unable-to-get-track-info message, using the podcast as the toast's context.
 */
package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Podcast22067					podcast;

	//-----------------------------------------------------------------
	TrackInfoErrorRunnable( Podcast22067 podcast ) {
		this.podcast = podcast;
	}

	//-----------------------------------------------------------------
	@Override
	public final void run() {
		podcast.removeDialog( 3 );
		Toast.makeText( podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
