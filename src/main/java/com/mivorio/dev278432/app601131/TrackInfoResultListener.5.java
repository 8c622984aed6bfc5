/*
 * Receives the result of a track-info fetch for one item. Info goes to access$2700 with the
 * podcast and item; on an error, only two codes store the returned text.
 */
package com.mivorio.dev278432.app601131;

final class TrackInfoResultListener implements TrackInfoFetcher.ResultListener {
	final Podcast21689 podcast;
	final AudioItem item;
	TrackInfoResultListener(Podcast21689 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(TrackInfo info) {
		Podcast21689.access$2700(podcast, item, info);
	}
	
	@Override
	public void onError(String badHtml, int exceptionCode) {
		// Only error codes -3 and -1 keep the returned text.
		if (exceptionCode == -3 ||
				exceptionCode == -1) {
			podcast.lastBadHtml = badHtml;
		}
	}
}
