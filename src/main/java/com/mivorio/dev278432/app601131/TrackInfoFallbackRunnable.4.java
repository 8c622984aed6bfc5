/*
 * Runnable that shows track info without metadata: it closes dialog 3, stops the service, clears
 * the timeout runnable, fills the track-info fields from the item alone, then shows dialog 2 and
 * logs an analytics event.
 */
package com.mivorio.dev278432.app601131;

final class TrackInfoFallbackRunnable implements Runnable {

	final Podcast22067					podcast;
	final AudioItem						item;

	//-----------------------------------------------------------------
	TrackInfoFallbackRunnable( Podcast22067 podcast, AudioItem item ) {
		this.podcast	= podcast;
		this.item		= item;
	}

	//-----------------------------------------------------------------
	@Override
	public final void run() {
		podcast.removeDialog( 3 );
		podcast.stopService();
		podcast.unsetTrackInfoTimeoutRunnable();

		// Only the title and description come from the item; the other fields are blanked so no
		// earlier track's values remain.
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist     = "";
		podcast.trackInfoAlbum      = "";
		podcast.trackInfoYear       = "";
		podcast.trackInfoShoutcast  = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoStrings();
		podcast.showingTrackInfo = true;
		podcast.showDialog( 2 );

		Analytics.trackEasyEventWithCategory( "Podcast", "Show Track Info", "Error (AssetFileDescriptor)" );
	}
}
