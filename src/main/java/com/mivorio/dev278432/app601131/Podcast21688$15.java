package com.mivorio.dev278432.app601131;

/**
 * Passes stream metadata for one item to the podcast. Status codes other than -3 and -1 leave
 * lastBadHtml unchanged.
 */
final class Podcast21688$15 implements StreamMetadataDownloader.DownloadListener
{
	
	Podcast21688$15(Podcast21688 podcast, AudioItem audioitem)
	{
		this.podcast = podcast;
		this.item = audioitem;
	}

	@Override
	public final void onMetadata(StreamMetadata streammetadata)
	{
		Podcast21688.access$2700(this.podcast, this.item, streammetadata);
	}

	@Override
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
