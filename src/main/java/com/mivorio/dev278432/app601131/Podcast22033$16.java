/*
 * Fills the podcast's track-info fields from loaded metadata and the audio item, then shows dialog
 * 2 and logs an analytics event; dialog 3 is removed first.
 */
package com.mivorio.dev278432.app601131;

	final class Podcast22033$16 implements MetadataCallback {

		final Podcast22033 podcast;
		final AudioItem audioItem;

		Podcast22033$16(Podcast22033 podcast,
				AudioItem audioItem) {
			this.podcast = podcast;
			this.audioItem = audioItem;
		}

		// MetadataCallback
		@Override
		public final void onMetadataLoaded(final TrackMetadata metadata) {
			podcast.removeDialog(3);
			Podcast22033.access$4700(podcast);
			podcast.trackInfoTitle = audioItem.title;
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
			podcast.trackInfoDescription = audioItem.description;
			Podcast22033.access$4500(podcast);
			podcast.showingTrackInfo = true;
			Podcast22033.access$4900(podcast);
			podcast.showDialog(2);
			
			Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
		}
	 }
