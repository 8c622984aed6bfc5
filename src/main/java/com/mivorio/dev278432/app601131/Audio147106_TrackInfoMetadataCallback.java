/*
 * Fills the owner's track-info fields from an audio item and the metadata delivered for it, then
 * removes dialog 3, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev278432.app601131;

final class Audio147106_TrackInfoMetadataCallback implements MetadataCallback {
	final Audio147106 owner;
	final AudioItem item;

	Audio147106_TrackInfoMetadataCallback(Audio147106 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		owner.removeDialog(3);
		owner.clearTrackInfoLoading();
		owner.trackInfoTitle = item.title;
		// Null metadata still opens dialog 2, with artist, album and year set to empty strings.
		if (metadata == null) {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		} else {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoLayout();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
		Analytics.trackEasyEventWithCategory("Audio",
				"Show Track Info", "MediaMetadata");
	}
}
