package com.mivorio.dev278432.app601131;

	/**
	 * Fills the track info fields for one item once its metadata arrives, then shows dialog 2.
	 */
	final class Podcast22033$16 implements MetadataCallback {

		final Podcast22033 podcast;
		final AudioItem val$audioItem;

		Podcast22033$16(Podcast22033 podcast,
				AudioItem audioItem) {
			this.podcast = podcast;
			this.val$audioItem = audioItem;
		}

		// MetadataCallback
		@Override
		public final void onMetadataLoaded(final TrackMetadata metadiata) {
			// Dialog 3 is removed before dialog 2 is shown.
			podcast.removeDialog(3);
			Podcast22033.access$4700(podcast);
			podcast.trackInfoTitle = val$audioItem.title;
			// Null metadata leaves artist, album and year as empty strings, never null.
			if (metadiata != null) {
				podcast.trackInfoArtist = metadiata.artist;
				podcast.trackInfoAlbum = metadiata.album;
				podcast.trackInfoYear = metadiata.year;
			} else {
				podcast.trackInfoArtist = "";
				podcast.trackInfoAlbum = "";
				podcast.trackInfoYear = "";
			}
			podcast.trackInfoShoutcast = "";
			podcast.trackInfoDescription = val$audioItem.description;
			Podcast22033.access$4500(podcast);
			podcast.showingTrackInfo = true;
			Podcast22033.access$4900(podcast);
			podcast.showDialog(2);
			
			Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
		}
	 }
