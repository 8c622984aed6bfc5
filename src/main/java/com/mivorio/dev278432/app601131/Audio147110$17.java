/*
 * Metadata callback that closes dialog 3, fills the owner's track-info fields from the item and
 * the loaded metadata, then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev278432.app601131;

final class Audio147110$17 implements MetadataCallback {
    final Audio147110 owner;
    final AudioItem item;

    Audio147110$17(Audio147110 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata result) {
		owner.removeDialog(3);
        owner.cleanupTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left empty.
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
        owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.hookupTrackInfo();
		owner.showingTrackInfo = true;
		owner.resetTrackInfoDialog();
		owner.showDialog(2);
		AnalyticsHelper.trackEasyEventWithCategory("Audio", "Show Track Info", "MediaMetadata");
    }
}
