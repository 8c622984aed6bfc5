/*
 * Metadata callback that closes dialog 3 and fills the audio's track-info fields from item and the
 * metadata. Artist, album and year are left empty when the metadata is null. It then runs the
 * access$ helpers, marks track info as showing, opens dialog 2 and logs an analytics event.
 */
package com.mivorio.dev278432.app601131;

final class Audio147113$17 implements MetadataCallback {
	final Audio147113 audio;
	final AudioItem item;

	Audio147113$17(Audio147113 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		audio.removeDialog(3);
		Audio147113.access$5300(audio);
		audio.trackInfoTitle = item.title;
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio147113.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio147113.access$5500(audio);
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
