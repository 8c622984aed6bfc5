/*
 * Runnable that shows the track-info dialog with only the item's title and description, setting
 * artist, album, year and shoutcast to empty strings, then logs an error analytics event.
 */
package com.mivorio.dev278432.app601131;

final class Podcast22046_ErrorTrackInfoRunnable implements Runnable {
	final Podcast22046 podcast;
	final AudioItem item;
	
	Podcast22046_ErrorTrackInfoRunnable(final Podcast22046 podcast,
			final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.clearTrackInfo();
		// Here the dialog is prepared before the fields are set; updateTrackInfoViews below
		// applies the new values.
		podcast.prepareTrackInfoDialog();
		
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		
		podcast.updateTrackInfoViews();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
		Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
