/*
 * Fills the owner's track-info fields from an item and its metadata, then removes dialog 3,
 * refreshes the view, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev278432.app601131;

final class Podcast22035$16 implements MetadataCallback{
	final Podcast22035 owner;
	final AudioItem item;
	Podcast22035$16(Podcast22035 context, final AudioItem item){
		this.owner=context;
		this.item=item;
	}
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackTitle = item.title;
		// Null metadata still opens the dialog, with artist, album and year left empty.
		if (metadata != null) {
			owner.trackArtist = metadata.artist;
			owner.trackAlbum = metadata.album;
			owner.trackYear = metadata.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.shoutcastInfo = "";
		owner.trackDescription = item.description;
		owner.prepareTrackInfoRows();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoView();
		owner.showDialog(2);
		Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "MediaMetadata");
	}
	
}
