package com.mivorio.dev278432.app601131;

final class AssetCallback implements MetadataCallback
{

	AssetCallback(Podcast21688 podcast, AudioItem audioitem)
	{
		this.podcast = podcast;
		this.item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata)
	{
		this.podcast.removeDialog(3);
		this.podcast.infoTask = null;
		this.podcast.pendingItem = null;
		this.podcast.trackTitle = this.item.title;
		// With no metadata, artist, album and year are set to empty strings so that values from a
		// previous track do not show.
		if(trackmetadata != null)
		{
			this.podcast.trackArtist = trackmetadata.artist;
			this.podcast.trackAlbum = trackmetadata.album;
			this.podcast.trackYear = trackmetadata.year;
		} else
		{
			this.podcast.trackArtist = "";
			this.podcast.trackAlbum = "";
			this.podcast.trackYear = "";
		}
		// Always cleared on this path. The title and description always come from the item.
		this.podcast.trackShoutcast = "";
		this.podcast.trackDescription = this.item.description;
		this.podcast.trackInfoScrollY = 0;
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
		Analytics.trackEventWithCategory("Podcast", "Show Track Info", "MediaMetadata");
	}

    final Podcast21688 podcast;
    final AudioItem item;
};
