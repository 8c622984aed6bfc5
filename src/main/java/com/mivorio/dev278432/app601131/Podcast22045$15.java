package com.mivorio.dev278432.app601131;

final class Podcast22045$15 {

	final Podcast22045 podcast;
	final AudioItem item;
	
	Podcast22045$15(Podcast22045 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	public final void onStreamMetadata(StreamMetadata metadata) {
		Podcast22045.showTrackInfo(this.podcast, this.item, metadata);
	}

	public final void onStatus(String uri, int code) {
		// Only codes -3 and -1 record the uri into lastBad7Html. All other codes are ignored.
		if (code != -3 && code != -1) {
			return;
		}
		this.podcast.lastBad7Html = uri;
	}

}
