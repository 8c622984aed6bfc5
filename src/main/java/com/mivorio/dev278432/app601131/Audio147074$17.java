/*
 * Fills the activity's track-info fields for one item from metadata, then shows dialog 2 in place
 * of dialog 3 and logs an analytics event.
 */
package com.mivorio.dev278432.app601131;

final class Audio147074$17 implements MetadataCallback {
	final Audio147074 activity;
	final AudioItem item;
	Audio147074$17(Audio147074 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public void onMetadata(TrackMetadata trackInfo) {
		activity.removeDialog(3);
		activity.resetTrackInfoState();
		activity.trackInfoTitle = item.title;
		// Null metadata sets artist, album and year to empty strings rather than leaving earlier
		// values.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// All fields are set before updateTrackInfoDisplay and showDialog so both see the new values.
		activity.updateTrackInfoDisplay();
		activity.showingTrackInfo = true;
		// Unlike the runnable in Audio147074$18, this prepares the dialog after the display
		// update.
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
		Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "MediaMetadata");
	}
}
