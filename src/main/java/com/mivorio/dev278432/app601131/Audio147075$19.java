/*
 * Dismisses dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class Audio147075$19 implements Runnable
{
	final Audio147075 owner;

	Audio147075$19(Audio147075 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
