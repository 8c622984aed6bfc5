/*
 * Turns received TrackMetadata for one AudioItem into the track-info fields of a Podcast22041,
 * then removes dialog 3, shows dialog 2 and logs an analytics event. Title and description always
 * come from the item.
 */
package com.mivorio.dev278432.app601131;

final class Podcast22041$16 implements MetadataCallback {

	final Podcast22041 podcast;
	final AudioItem item;

	Podcast22041$16(final Podcast22041 podcast, final AudioItem audioItem) {
		this.podcast = podcast;
		this.item = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		podcast.removeDialog(3);
		Podcast22041.access$4700(podcast);
		podcast.trackInfoTitle = item.title;
		// Null metadata blanks artist, album and year rather than leaving earlier values in place.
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
		Podcast22041.access$4500(podcast);
		podcast.showingTrackInfo = true;
		Podcast22041.access$4900(podcast);
		podcast.showDialog(2);
		Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "MediaMetadata");
	}

}
