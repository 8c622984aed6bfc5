/*
 * Fills the podcast's track-info fields from the item and its metadata, dismisses dialog 3 and the
 * loading indicator, refreshes the views, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev278432.app601131;

final class Podcast22039$16 implements MetadataCallback {
	final Podcast22039 podcast;
	final AudioItem item;

	Podcast22039$16(Podcast22039 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		podcast.removeDialog(3);
		Podcast22039.dismissTrackInfoLoading(podcast);
		podcast.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year as empty strings rather than null; title and
		// description always come from the item.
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
		Podcast22039.prepareTrackInfoViews(podcast);
		podcast.showingTrackInfo = true;
		Podcast22039.updateTrackInfoViews(podcast);
		podcast.showDialog(2);

		AnalyticsHelper.trackEasyEventWithCategory("Podcast", "Show Track Info", "MediaMetadata");
	}
}
