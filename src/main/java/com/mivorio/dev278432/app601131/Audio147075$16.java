/*
 * Relays stream metadata for the captured item to Audio147075.showTrackInfo; for error codes -3 or
 * -1 it stores the returned HTML on the owner.
 */
package com.mivorio.dev278432.app601131;

final class Audio147075$16
{
	final Audio147075 owner;
	final AudioItem item;

	Audio147075$16(Audio147075 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	public final void onResult(StreamMetadata metadata)
	{
		owner.showTrackInfo(item, metadata);
	}

	public final void onError(String html, int errorCode)
	{
		if (errorCode == -3 || errorCode == -1)
			owner.lastBadTrackInfoHtml = html;
	}
}
