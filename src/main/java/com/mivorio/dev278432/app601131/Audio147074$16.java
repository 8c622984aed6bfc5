/*
 * Callback for one item: success shows its track info, and failure keeps the returned HTML only
 * for error codes -1 and -3 and ignores the others.
 */
package com.mivorio.dev278432.app601131;

final class Audio147074$16 {
	final Audio147074 activity;
	final AudioItem item;
	Audio147074$16(Audio147074 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	public void onSuccess(StreamMetadata trackInfo) {
		activity.showTrackInfo(item, trackInfo);
	}
	public void onFailure(String html, int errorCode) {
		switch (errorCode) {
			case -3:
			case -1:
				activity.lastBadTrackInfoHtml = html;
				break;
		}
	}
}
