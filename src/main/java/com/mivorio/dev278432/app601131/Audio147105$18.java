/*
 * Shows dialog 2 with only the item's title and description when no metadata is available,
 * clearing artist, album, year and the Shoutcast field first. The event is logged under the
 * AssetFileDescriptor error label.
 */
package com.mivorio.dev278432.app601131;

final class Audio147105$18 implements Runnable {
	final Audio147105 owner;
	final AudioItem item;

	Audio147105$18(Audio147105 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Audio147105.access$5300(this.owner);
		// Unlike in the metadata callback, access$5500 runs here before the fields are filled.
		Audio147105.access$5500(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription =
			this.item.description;
		Audio147105.access$5100(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
		Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
