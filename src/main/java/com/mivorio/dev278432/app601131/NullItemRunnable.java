/*
 * Closes the podcast screen's dialog 3, then shows a long toast saying the track info could not be
 * got.
 */
package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class NullItemRunnable implements Runnable
{

	NullItemRunnable(Podcast21688 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		this.podcast.removeDialog(3);
		// Dialog 3 is removed before the message shows.
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
    /**
     * The screen serves as both the dialog's owner and the toast's context.
     */
    final Podcast21688 podcast;
}
