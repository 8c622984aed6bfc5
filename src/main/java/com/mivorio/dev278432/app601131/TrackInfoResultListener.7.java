/*
 * Passes fetched track info to the podcast together with the item it was requested for; on error
 * it records the URL in lastBadHtml only for codes -3 and -1 and ignores the rest.
 */
package com.mivorio.dev278432.app601131;

final class TrackInfoResultListener implements TrackInfoFetcher.ResultListener {

	final Podcast22043 podcast;
	final AudioItem item;
	
	TrackInfoResultListener(Podcast22043 podcast, AudioItem item) {
		
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackInfo result) {

		podcast.showTrackInfo(item, result);

	}

	@Override
	public final void onError(String url, int errorCode) {

		if (errorCode == -3 || errorCode == -1) {

			podcast.lastBadHtml = url;
		}
	}
}
