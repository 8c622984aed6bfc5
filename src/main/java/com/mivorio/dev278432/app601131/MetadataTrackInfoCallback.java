/*
 * Shows track info for an item once a metadata lookup returns. It removes dialog 3 and takes the
 * title and description from the item. Artist, album and year come from the metadata, or are empty
 * strings when the metadata is null. It then sets showingTrackInfo before calling access$4900 and
 * showing dialog 2, and logs the result.
 */
package com.mivorio.dev278432.app601131;

final class MetadataTrackInfoCallback implements MetadataCallback {
	final Podcast21689 podcast;
	final AudioItem item;
	MetadataTrackInfoCallback(Podcast21689 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public void onMetadata(TrackMetadata metadata) {
		podcast.removeDialog(3);
		Podcast21689.access$4700(podcast);
		podcast.trackTitle = item.title;
		// The callback can get a null metadata object, so the fields fall back to empty strings
		// rather than null.
		if (metadata != null) {
			podcast.trackArtist = metadata.artist;
			podcast.trackAlbum = metadata.album;
			podcast.trackYear = metadata.year;
		} else {
			podcast.trackArtist = "";
			podcast.trackAlbum = podcast.trackYear = "";
		}
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		Podcast21689.access$4500(podcast);
		
		podcast.showingTrackInfo = true;
		Podcast21689.access$4900(podcast);
		podcast.showDialog(2);
		
		Analytics.trackEasyEventWithCategory (
			"Podcast", "Show Track Info", "MediaMetadata");
	}
}
