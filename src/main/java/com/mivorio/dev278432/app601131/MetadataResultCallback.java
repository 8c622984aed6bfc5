/*
 * Fills the podcast screen's track-info fields from an AudioItem and the TrackMetadata passed to
 * onMetadata. It then refreshes the views, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev278432.app601131;

final class MetadataResultCallback implements MetadataCallback {
	final Podcast22046 podcast;
	final AudioItem item;
	
	MetadataResultCallback(final Podcast22046 podcast,
			final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		podcast.removeDialog(3);
		podcast.clearTrackInfo();
		podcast.trackInfoTitle = item.title;
		
		// A null metadata sets artist, album and year to empty strings, so the dialog still opens
		// with just the title and description.
		if (metadata != null) {
			podcast.trackInfoArtist = metadata.artist;
			podcast.trackInfoAlbum = metadata.album;
			podcast.trackInfoYear = metadata.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.updateTrackInfoViews();
		podcast.showingTrackInfo = true;
		// The views are updated and the dialog prepared before showDialog(2) is called.
		podcast.prepareTrackInfoDialog();
		podcast.showDialog(2);
		Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "MediaMetadata");
	}
}
