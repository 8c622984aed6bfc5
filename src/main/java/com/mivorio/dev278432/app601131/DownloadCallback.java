package com.mivorio.dev278432.app601131;

/**
 * Passes stream metadata for one item to the podcast. Status codes other than -3 and -1 leave
 * lastBadHtml unchanged.
 */
final class DownloadCallback implements TrackInfoTask.Listener
{
	
	DownloadCallback(Podcast21688 podcast, AudioItem audioitem)
	{
		this.podcast = podcast;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(StreamMetadata streammetadata)
	{
		// A failed fetch (null) counts as a download failure
		if (streammetadata == null)
			onStatus(this.item.uri, -1);
		this.podcast.showTrackInfo(this.item, streammetadata);
	}

	public final void onStatus(String string, int i)
	{
		// Only the codes -3 and -1 keep the message
		if (i != -3 && i != -1)
			return;
		this.podcast.lastBadHtml = string;
	}

    final Podcast21688 podcast;
    final AudioItem item;
};
