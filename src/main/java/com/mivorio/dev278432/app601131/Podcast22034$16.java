/*
 * When metadata arrives, it removes dialog 3 and fills Podcast22034's track-info fields from the
 * item's title and description and from the metadata's artist, album and year. If metadata is
 * null, those three fields are set to empty strings. Every field is assigned before showDialog(2)
 * runs, and then an analytics event labelled MediaMetadata is recorded.
 */
package com.mivorio.dev278432.app601131;

final class Podcast22034$16 implements MetadataCallback {
	final Podcast22034 podcast;
	final AudioItem item;

	Podcast22034$16(Podcast22034 podcast, AudioItem item) {
		this.item = item;
		this.podcast = podcast;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		podcast.removeDialog(3);
		Podcast22034.access$4700(podcast);
		podcast.trackInfoTitle = item.title;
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
		Podcast22034.access$4500(podcast);
		podcast.showingTrackInfo = true;
		Podcast22034.access$4900(podcast);
		podcast.showDialog(2);
		Analytics.trackEasyEventWithCategory("Podcast",
				"Show Track Info", "MediaMetadata");
	}
}
