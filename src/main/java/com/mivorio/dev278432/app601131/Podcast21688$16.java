package com.mivorio.dev278432.app601131;

final class Podcast21688$16 implements MetadataCallback
{

	Podcast21688$16(Podcast21688 podcast, AudioItem audioitem)
	{
		this.podcast = podcast;
		this.item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata)
	{
		this.podcast.removeDialog(3);
		Podcast21688.access$4700(this.podcast);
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
		Podcast21688.access$4500(this.podcast);
		this.podcast.showingTrackInfo = true;
		Podcast21688.access$4900(this.podcast);
		this.podcast.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
	}

    final Podcast21688 podcast;
    final AudioItem item;
};
