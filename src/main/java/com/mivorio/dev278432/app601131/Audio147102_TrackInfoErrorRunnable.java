/*
 * Shows track info for an item when no tags could be read: run() closes the owner's dialog 3,
 * fills the owner's title and description from the item with every other field blank, refreshes
 * the fields, flags the info as showing and opens dialog 2.
 */
package com.mivorio.dev278432.app601131;

final class Audio147102_TrackInfoErrorRunnable implements Runnable {
    /** The activity that asked for the track info */
    private final Audio147102 owner;
    private final AudioItem item;
    
    Audio147102_TrackInfoErrorRunnable(final Audio147102 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfoView();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoFields();
		owner.trackInfoShowing = true;
		owner.showDialog(2);
		// The label records that this display came from the AssetFileDescriptor error path.
		Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
