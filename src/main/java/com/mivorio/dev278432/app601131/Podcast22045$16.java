/*
 * Handles metadata for an item by filling the track info fields of Podcast22045 and showing dialog
 * 2 in place of dialog 3. Title and description always come from the item. When metadata is null,
 * artist, album and year are blanked, and the shoutcast field is always cleared. An analytics
 * event tagged "MediaMetadata" is recorded last.
 */
package com.mivorio.dev278432.app601131;

final class Podcast22045$16 implements MetadataCallback {

	final Podcast22045 podcast;
	final AudioItem item;
	
	Podcast22045$16(Podcast22045 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this.podcast.removeDialog(3);
		Podcast22045.resetTrackInfoState(this.podcast);
		this.podcast.trackInfoTitle = this.item.title;
		if (metadata != null) {
			this.podcast.trackInfoArtist = metadata.artist;
			this.podcast.trackInfoAlbum = metadata.album;
			this.podcast.trackInfoYear = metadata.year;
		} else {
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		Podcast22045.updateTrackInfoDisplay(this.podcast);
		this.podcast.trackInfoShown = true;
		Podcast22045.prepareTrackInfoDialog(this.podcast);
		this.podcast.showDialog(2);
		Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "MediaMetadata");
	}

}
