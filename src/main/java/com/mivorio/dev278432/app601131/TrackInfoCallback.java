/*
 * Fills the owner's track-info fields from the requested item and the received metadata, refreshes
 * and prepares the view, removes dialog 3, shows dialog 2 and records an analytics event.
 */
package com.mivorio.dev278432.app601131;

final class TrackInfoCallback implements MetadataCallback {
    /** The activity that asked for the track info */
    private final Audio147102 owner;
    private final AudioItem item;
    
    TrackInfoCallback(final Audio147102 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void onMetadata(TrackMetadata mediaTags) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// With null metadata, artist, album and year become empty strings, while the title and
		// description always come from the item.
		if (mediaTags != null) {
			owner.trackInfoArtist = mediaTags.artist;
			owner.trackInfoAlbum = mediaTags.album;
			owner.trackInfoYear = mediaTags.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoFields();
		owner.trackInfoShowing = true;
		owner.prepareTrackInfoView();
		owner.showDialog(2);
		Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "MediaMetadata");
	}
}
