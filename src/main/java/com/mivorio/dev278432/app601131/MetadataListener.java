/*
 * Fills the owner's track-info fields from the item and any returned metadata, using empty strings
 * when the metadata is null. It then redraws the views, stops the spinner, swaps dialog 3 for
 * dialog 2 and logs an analytics event.
 */
package com.mivorio.dev278432.app601131;

final class MetadataListener implements MetadataCallback {

	final Audio147116 owner;
	final AudioItem item;

	MetadataListener(Audio147116 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		owner.removeDialog(3);
		Audio147116.resetTrackInfoView(owner);
		owner.trackInfoTitle = item.title;
		if (trackMetadata != null) {
			owner.trackInfoArtist = trackMetadata.artist;
			owner.trackInfoAlbum = trackMetadata.album;
			owner.trackInfoYear = trackMetadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Cleared on both paths, whatever the metadata holds.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio147116.populateTrackInfoViews(owner);
		owner.trackInfoShowing = true;
		Audio147116.stopRefreshSpinner(owner);
		owner.showDialog(2);
		Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "MediaMetadata");
	}

}
