package com.mivorio.dev278432.app601131;

final class Podcast22046_TrackInfoDownloadListener {
	final Podcast22046 podcast;
	final AudioItem item;
	
	Podcast22046_TrackInfoDownloadListener(final Podcast22046 podcast,
			final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	public final void onMetadataAvailable(final StreamMetadata metadata) {
		podcast.showTrackInfo(item, metadata);
	}

	public final void onStatusChanged(final String uri, final int status) {
		// Only statuses -3 and -1 keep the uri in lastBadTrackInfoHtml; all other statuses are
		// ignored.
		if (status == -3 || status == -1) {
			podcast.lastBadTrackInfoHtml = uri;
		}
	}
	
}
