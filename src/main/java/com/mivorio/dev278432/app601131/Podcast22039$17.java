/*
 * Shows the track-info dialog using only the item's title and description, blanks the other
 * fields, and logs an analytics event labelled for the AssetFileDescriptor error case.
 */
package com.mivorio.dev278432.app601131;

final class Podcast22039$17 implements Runnable {
	final Podcast22039 podcast;
	final AudioItem item;

	Podcast22039$17(Podcast22039 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Podcast22039.dismissTrackInfoLoading(podcast);
		Podcast22039.updateTrackInfoViews(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast22039.prepareTrackInfoViews(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);

		AnalyticsHelper.trackEasyEventWithCategory("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
