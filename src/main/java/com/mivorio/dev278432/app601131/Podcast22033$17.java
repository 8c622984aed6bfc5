/*
 * Shows dialog 2 with track info taken only from the audio item, clearing artist, album, year and
 * shoutcast, after removing dialog 3; the analytics label records this error path.
 */
package com.mivorio.dev278432.app601131;

	final class Podcast22033$17 implements java.lang.Runnable {
		final Podcast22033 podcast;
		final AudioItem audioItem;

		Podcast22033$17(Podcast22033 podcast,
				AudioItem audioItem) {
			this.podcast = podcast;
			this.audioItem = audioItem;
		}

		// java.lang.Runnable
		@Override
		public final void run() {
			podcast.removeDialog(3);
			Podcast22033.access$4700(podcast);
			Podcast22033.access$4900(podcast);
			podcast.trackInfoTitle = audioItem.title;
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
			podcast.trackInfoShoutcast = "";
			podcast.trackInfoDescription = audioItem.description;
			Podcast22033.access$4500(podcast);
			podcast.showingTrackInfo = true;
			podcast.showDialog(2);
			
			Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}
