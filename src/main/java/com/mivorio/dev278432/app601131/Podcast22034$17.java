/*
 * The fallback when no metadata could be read: it removes dialog 3, sets the title and description
 * from the item, and sets artist, album, year and shoutcast to empty strings. It then calls
 * showDialog(2) and records the analytics event with an AssetFileDescriptor error label.
 */
package com.mivorio.dev278432.app601131;

final class Podcast22034$17 implements Runnable {
	final Podcast22034 podcast;
	final AudioItem item;

	Podcast22034$17(Podcast22034 podcast, AudioItem item) {
		this.item = item;
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Podcast22034.access$4700(podcast);
		Podcast22034.access$4900(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast22034.access$4500(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
		Analytics.trackEasyEventWithCategory("Podcast",
				"Show Track Info", "Error (AssetFileDescriptor)");
	}
}
