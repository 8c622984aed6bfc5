/*
 * Listener for fetched track info: it passes the info for item to Audio147113.access$3300. On an
 * error code of -3 or -1 it keeps the error text in audio.lastBadTrackHtml; other error codes are
 * ignored.
 */
package com.mivorio.dev278432.app601131;

final class Audio147113$16 implements TrackInfoFetcher.ResultListener {
	final Audio147113 audio;
	final AudioItem item;

	Audio147113$16(Audio147113 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		Audio147113.access$3300(audio, item, info);
	}

	@Override
	public final void onError(String info, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			audio.lastBadTrackHtml = info;
		}
	}
}
