/*
 * Listens to one download for an audio item: finished track info goes with that item to
 * Podcast22033.access$2700, and some errors store their HTML.
 */
package com.mivorio.dev278432.app601131;

	final class Podcast22033$15 implements Downloader.DownloadListener {
		final Podcast22033 podcast;
		final AudioItem audioItem;

		Podcast22033$15(Podcast22033 podcast,
				AudioItem audioItem) {
			this.podcast = podcast;
			this.audioItem = audioItem;
		}
		

		// DownloadListener
		@Override
		public final void onError(final String html, final int downloadResult) {
			// Only results -3 and -1 store the HTML in lastBadHtml.
			if (downloadResult != -3 && downloadResult != -1) {
				return;
			}
			podcast.lastBadHtml = html;
		}

		// DownloadListener
		@Override
		public final void onDownloaded(TrackInfo info) {
			Podcast22033.access$2700(podcast, audioItem, info);
		}
	 }
