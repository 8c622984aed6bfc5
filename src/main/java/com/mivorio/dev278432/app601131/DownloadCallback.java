package com.mivorio.dev278432.app601131;

/**
 * Passes stream metadata for one item to the podcast. Status codes other than -3 and -1 leave
 * lastBadHtml unchanged.
 */
final class DownloadCallback implements TrackInfoTask.Listener
{
	
	DownloadCallback(Podcast21688 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(StreamMetadata metadata)
	{
		// A failed fetch (null) counts as a download failure
		if (metadata == null)
			onStatus(this.item.uri, -1);
		this.podcast.showTrackInfo(this.item, metadata);
	}

	public final void onStatus(String html, int code)
	{
		// Only the codes -3 and -1 keep the message
		if (code != -3 && code != -1)
			return;
		this.podcast.lastBadHtml = html;
	}

    final Podcast21688 podcast;
    final AudioItem item;
};
