/*
 * Shows the track info dialog for an item without metadata. It removes dialog 3, resets and
 * prepares the state, fills only title and description from the item, leaves the other fields
 * empty, shows dialog 2 and records an error analytics event.
 */
package com.mivorio.dev278432.app601131;

final class Podcast22045$17 implements Runnable {

	final Podcast22045 podcast;
	final AudioItem item;
	
	Podcast22045$17(Podcast22045 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		Podcast22045.resetTrackInfoState(this.podcast);
		Podcast22045.prepareTrackInfoDialog(this.podcast);
		this.podcast.trackInfoTitle = this.item.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		Podcast22045.updateTrackInfoDisplay(this.podcast);
		this.podcast.trackInfoShown = true;
		this.podcast.showDialog(2);
		Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
