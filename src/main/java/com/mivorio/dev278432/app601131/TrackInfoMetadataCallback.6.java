/*
 * Fills the podcast's track-info fields from a metadata result: title and description always come
 * from the item, while artist, album and year come from the metadata, then the podcast opens
 * dialog 2 and an analytics event is logged.
 */
package com.mivorio.dev278432.app601131;

final class TrackInfoMetadataCallback implements MetadataCallback{

	final Podcast22043 podcast;
	final AudioItem item;
	
	TrackInfoMetadataCallback(Podcast22043 podcast, AudioItem item) {
		
		this.podcast = podcast;
		this.item =item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {

		podcast.removeDialog(3);
		podcast.onTrackInfoChanged();
		podcast.trackInfoTitle = item.title;
		
		// A null result writes empty strings so values from an earlier track are not left on
		// screen.
		if (null != metadata) {
			
			podcast.trackInfoArtist = metadata.artist; 
			podcast.trackInfoAlbum = metadata.album; 
			podcast.trackInfoYear = metadata.year;
		}
		else {
			
			podcast.trackInfoArtist = ""; 
			podcast.trackInfoAlbum = ""; 
			podcast.trackInfoYear = "";			
		}
		
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;

		podcast.showTrackInfo();
		podcast.showingTrackInfo = true;
		podcast.confirmFallbackImageLoaded();
		podcast.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
	}
}
