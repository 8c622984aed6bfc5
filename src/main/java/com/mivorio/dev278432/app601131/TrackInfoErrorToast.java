/*
 * Runnable that closes dialog 3 on the podcast screen and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable
{
	final Podcast22029 podcast;
	
	TrackInfoErrorToast(Podcast22029 podcast)
	{
		this.podcast = podcast;
	}
	
	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
