/*
 * Passes a track-info lookup result to the owner's showTrackInfo, together with the item this
 * listener was created for.
 */
package com.mivorio.dev278432.app601131;

final class Audio147106_TrackInfoResultListener {
	final Audio147106 owner;
	final AudioItem item;

	Audio147106_TrackInfoResultListener(Audio147106 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	public final void onResult(StreamMetadata trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	public final void onError(String response, int rc) {
		// Only codes -3 and -1 keep the response text in lastBadHtml; other codes are ignored.
		if (rc == -3 || rc == -1) {
			owner.lastBadHtml = response;
		}
	}
}
