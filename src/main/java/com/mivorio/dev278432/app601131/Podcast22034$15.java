/*
 * Forwards track metadata from a download to Podcast22034.access$2700 for the item this listener
 * was created for. On an error, it stores the message in downloadErrorMessage only for response
 * codes -3 and -1; other codes are ignored.
 */
package com.mivorio.dev278432.app601131;

final class Podcast22034$15 implements Downloader.DownloadListener {
	final Podcast22034 podcast;
	final AudioItem item;

	Podcast22034$15(Podcast22034 podcast, AudioItem item) {
		this.item = item;
		this.podcast = podcast;
	}

	@Override
	public final void onTrackInfo(StreamMetadata meta) {
		Podcast22034.access$2700(podcast, item, meta);
	}

	@Override
	public final void onError(String message, int responseCode) {
		switch (responseCode) {
		case -3:
		case -1:
			podcast.downloadErrorMessage = message;
			break;
		}
	}
}
