/*
 * Shows track info for an item from its own title and description alone, blanking the other
 * fields, then dismisses dialog 3, opens dialog 2 and logs an error-labelled analytics event.
 */
package com.mivorio.dev278432.app601131;

final class TrackInfoErrorRunnable implements Runnable {

	final Podcast22043 podcast;
	final AudioItem item;
	
	TrackInfoErrorRunnable(Podcast22043 podcast, AudioItem item) {
		
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run() {

		podcast.removeDialog(3);
		podcast.onTrackInfoChanged();
		podcast.confirmFallbackImageLoaded();			

		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = ""; 
		podcast.trackInfoAlbum = ""; 
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;

		podcast.showTrackInfo();
		podcast.showingTrackInfo = true;
		
		podcast.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");			
	}
	
}
