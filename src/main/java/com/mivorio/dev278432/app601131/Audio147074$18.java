/*
 * Shows the track-info dialog for an item when no metadata could be read, with only title and
 * description filled and the other fields blank.
 */
package com.mivorio.dev278432.app601131;

final class Audio147074$18 implements Runnable {
	final Audio147074 activity;
	final AudioItem item;
	Audio147074$18(Audio147074 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public void run() {
		activity.removeDialog(3);
		activity.resetTrackInfoState();
		// Here prepareTrackInfoDialog runs right after the reset, before the fields are set.
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoDisplay();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
