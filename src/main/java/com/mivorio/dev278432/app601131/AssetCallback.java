/*
 * Receives metadata for one audio item, clears the host's pending track-info state, and fills the
 * host's track fields from the item and the metadata, using blanks when the metadata is null. It
 * then swaps dialog 3 for dialog 2 and logs an analytics event.
 */
package com.mivorio.dev278432.app601131;

final class AssetCallback implements MetadataCallback
{

	AssetCallback(Podcast21688 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		this.podcast.removeDialog(3);
		this.podcast.infoTask = null;
		this.podcast.pendingItem = null;
		this.podcast.trackTitle = this.item.title;
		if(metadata != null)
		{
			this.podcast.trackArtist = metadata.artist;
			this.podcast.trackAlbum = metadata.album;
			this.podcast.trackYear = metadata.year;
		} else
		{
			this.podcast.trackArtist = "";
			this.podcast.trackAlbum = "";
			this.podcast.trackYear = "";
		}
		this.podcast.trackShoutcast = "";
		this.podcast.trackDescription = this.item.description;
		// Reopened track info always starts scrolled to the top.
		this.podcast.trackInfoScrollY = 0;
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
		Analytics.trackEventWithCategory("Podcast", "Show Track Info", "MediaMetadata");
	}

    final Podcast21688 podcast;
    final AudioItem item;
};
