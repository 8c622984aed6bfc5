/*
 * Shows track info for an item when its media metadata was not read, as the analytics label says.
 * It removes dialog 3, fills the podcast's track fields from the item's title and description, and
 * blanks the artist, album, year and shoutcast fields. Then it sets showingTrackInfo and shows
 * dialog 2.
 */
package com.mivorio.dev278432.app601131;

final class ErrorTrackInfoRunnable implements Runnable {
	final Podcast21689 podcast;
	final AudioItem item;
	ErrorTrackInfoRunnable(Podcast21689 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public void run() {
		podcast.removeDialog(3);
		Podcast21689.access$4700(podcast);
		Podcast21689.access$4900(podcast);
		podcast.trackTitle = item.title;
		podcast.trackArtist =
			podcast.trackAlbum =
			podcast.trackYear =
			podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		Podcast21689.access$4500(podcast);
		
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
				
		Analytics.trackEasyEventWithCategory (
			"Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
