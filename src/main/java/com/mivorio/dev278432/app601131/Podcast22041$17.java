/*
 * Fallback that fills the same track-info fields with only the item's title and description,
 * blanks the rest, shows dialog 2 and logs the AssetFileDescriptor error as an analytics event.
 */
package com.mivorio.dev278432.app601131;

final class Podcast22041$17 implements Runnable {

	final Podcast22041 podcast;
	final AudioItem item;

	Podcast22041$17(final Podcast22041 podcast, final AudioItem audioItem) {
		this.podcast = podcast;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Podcast22041.access$4700(podcast);
		Podcast22041.access$4900(podcast);

		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast22041.access$4500(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
		Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
