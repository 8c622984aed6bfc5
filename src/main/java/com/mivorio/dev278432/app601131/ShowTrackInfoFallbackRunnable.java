/*
 * Shows the track-info dialog for an item with only its title and description, clearing artist,
 * album, year and the shoutcast field, and logs the event under the AssetFileDescriptor error
 * label.
 */
package com.mivorio.dev278432.app601131;

final class ShowTrackInfoFallbackRunnable implements Runnable {
	final Audio147106 owner;
	final AudioItem item;

	ShowTrackInfoFallbackRunnable(Audio147106 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoLoading();
		// Here the dialog is prepared before the fields are assigned, whereas the metadata
		// callback assigns them first.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoLayout();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEasyEventWithCategory("Audio",
				"Show Track Info", "Error (AssetFileDescriptor)");
	}
}
