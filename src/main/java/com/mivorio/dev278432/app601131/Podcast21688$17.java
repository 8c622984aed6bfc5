package com.mivorio.dev278432.app601131;

final class Podcast21688$17 implements Runnable
{

	Podcast21688$17(Podcast21688 podcast, AudioItem audioitem)
	{
		this.podcast = podcast;
		this.item = audioitem;
	}

	@Override
	public final void run()
	{
		this.podcast.removeDialog(3);
		Podcast21688.access$4700(this.podcast);
		Podcast21688.access$4900(this.podcast);
		this.podcast.trackTitle = this.item.title;
		this.podcast.trackArtist = "";
		this.podcast.trackAlbum = "";
		this.podcast.trackYear = "";
		this.podcast.trackShoutcast = "";
		this.podcast.trackDescription = this.item.description;
		Podcast21688.access$4500(this.podcast);
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
    final Podcast21688 podcast;
    final AudioItem item;

}
