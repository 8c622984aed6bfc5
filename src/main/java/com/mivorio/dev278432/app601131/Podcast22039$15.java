/*
 * Download listener for one podcast screen and item: a successful download shows the item's track
 * info from the stream metadata, and a response with status -3 or -1 keeps its body on the
 * podcast.
 */
package com.mivorio.dev278432.app601131;

final class Podcast22039$15 implements Downloader.DownloadListener {
	final Podcast22039 podcast;
	final AudioItem item;

	Podcast22039$15(Podcast22039 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloaded(StreamMetadata metadata) {
		Podcast22039.showTrackInfo(podcast, item, metadata);
	}

	@Override
	public final void onResponse(String content, int statusCode) {
		if (statusCode == -3 || statusCode == -1) {
			podcast.lastBadTrackInfoHtml = content;
		}
	}
}
