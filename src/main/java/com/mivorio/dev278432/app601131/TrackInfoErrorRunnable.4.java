/*
 * Shows dialog 2 with only the item's title and description, blanking the artist, album, year and
 * shoutcast fields, and logs the event under an error label. It matches MetadataListener's
 * null-metadata path except for the analytics label.
 */
package com.mivorio.dev278432.app601131;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio147116 owner;
	final AudioItem item;

	TrackInfoErrorRunnable(Audio147116 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio147116.resetTrackInfoView(owner);
		Audio147116.stopRefreshSpinner(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio147116.populateTrackInfoViews(owner);
		owner.trackInfoShowing = true;
		owner.showDialog(2);
		Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
