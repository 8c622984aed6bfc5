/*
 * Listener for one AudioItem's download: it passes a result to Podcast22041.access$2700 and, only
 * for error codes -3 and -1, keeps the returned HTML in lastBad7Html.
 */
package com.mivorio.dev278432.app601131;

final class Podcast22041$15 implements Downloader.DownloadListener {

	final Podcast22041 podcast;
	final AudioItem item;

	Podcast22041$15(final Podcast22041 podcast, final AudioItem audioItem) {
		this.podcast = podcast;
		this.item = audioItem;
	}

	@Override
	public final void onResult(TrackInfo trackInfo) {
		Podcast22041.access$2700(podcast, item, trackInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			podcast.lastBad7Html = html;
			break;
		}
	}
}
