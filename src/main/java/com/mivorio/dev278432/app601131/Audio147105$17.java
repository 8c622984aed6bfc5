/*
 * Fills the owner's track-info fields once metadata arrives, then removes dialog 3 and shows
 * dialog 2. The title and description come from the item. Artist, album and year come from the
 * metadata, or are set to empty strings when it is null.
 */
package com.mivorio.dev278432.app601131;

final class Audio147105$17 implements MetadataCallback {
	final Audio147105 owner;
	final AudioItem item;

	Audio147105$17(Audio147105 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackMetadata metadata) {
		// Remove dialog and show metadata, if any
		this.owner.removeDialog(3);
		Audio147105.access$5300(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		if (metadata != null) {
			this.owner.trackInfoArtist = metadata.artist;
			this.owner.trackInfoAlbum = metadata.album;
			this.owner.trackInfoYear = metadata.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// Cleared on both branches, so no value from an earlier track remains.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription =
			this.item.description;
		Audio147105.access$5100(this.owner);
		this.owner.showingTrackInfo = true;
		Audio147105.access$5500(this.owner);
		this.owner.showDialog(2);
		// Logged under the MediaMetadata label, which keeps it apart from the error path in
		// Audio147105$18.
		Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "MediaMetadata");
	}
}
