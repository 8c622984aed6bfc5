/*
 * Metadata callback that shows track info for one item: it closes dialog 3 and stops the service,
 * then fills the fields with the item's title and description plus artist, album and year from the
 * metadata. Then it refreshes the display strings, clears the timeout runnable, shows dialog 2 and
 * logs an analytics event.
 */
package com.mivorio.dev278432.app601131;

final class TrackInfoMetadataCallback implements MetadataCallback {

	final Podcast22067					podcast;
	final AudioItem						item;

	//-----------------------------------------------------------------
	TrackInfoMetadataCallback( Podcast22067 podcast, AudioItem item ) {
		this.podcast	= podcast;
		this.item		= item;
	}

	//-----------------------------------------------------------------
	@Override
	public final void onMetadataRetrieved( final TrackMetadata metadata ) {
		podcast.removeDialog( 3 );
		podcast.stopService();
		podcast.trackInfoTitle = item.title;
		// A null metadata result leaves artist, album and year empty, so dialog 2 shows just the
		// title and description.
		if ( metadata != null ) {
			podcast.trackInfoArtist		= metadata.artist;
			podcast.trackInfoAlbum		= metadata.album;
			podcast.trackInfoYear		= metadata.year;
		} else {
			podcast.trackInfoArtist		= "";
			podcast.trackInfoAlbum		= "";
			podcast.trackInfoYear		= "";
		}
		// The shoutcast field is always blank on this path.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoStrings();
		podcast.showingTrackInfo = true;
		podcast.unsetTrackInfoTimeoutRunnable();
		podcast.showDialog( 2 );

		Analytics.trackEasyEventWithCategory( "Podcast", "Show Track Info", "MediaMetadata" );
	}
}
