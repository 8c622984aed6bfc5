/*
 * Forwards a successful result to Audio147116.showTrackInfo with the stored item. On failure it
 * shows nothing and may only keep the returned HTML on the owner.
 */
package com.mivorio.dev278432.app601131;

final class TrackInfoResultListener implements TrackInfoRequest.ResultListener {

	final Audio147116 owner;
	final AudioItem item;
	
	TrackInfoResultListener(Audio147116 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo trackInfo) {
		Audio147116.showTrackInfo(owner, item, trackInfo);
	}

	@Override
	public final void onFailure(String trackInfoHtml, int statusCode) {
		// Only these two failure codes keep the returned text.
		switch (statusCode) {
		case -3:
		case -1:
			owner.lastBadTrackInfoHtml = trackInfoHtml;
			break;
		default:
			break;
		}
	}

}
