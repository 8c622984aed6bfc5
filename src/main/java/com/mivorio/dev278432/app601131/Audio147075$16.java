package com.mivorio.dev278432.app601131;

/**
 * Keeps the requested item so the result is shown for that track.
 */
final class Audio147075$16
{
	final Audio147075 owner;
	final AudioItem item;

	Audio147075$16(Audio147075 audio147075, AudioItem audioitem)
	{
		owner = audio147075;
		item = audioitem;
	}

	public final void onResult(StreamMetadata trackinfo)
	{
		owner.showTrackInfo(item, trackinfo);
	}

	public final void onError(String s, int i)
	{
		// Only codes -1 and -3 keep the message. Other errors are dropped.
		if (i == -3 || i == -1)
			owner.lastBadTrackInfoHtml = s;
	}
}
