/*
 * Handles a metadata result for one audio item by closing dialog 3, filling the podcast screen's
 * track-info fields from the item and the metadata, refreshing the views and showing dialog 2,
 * then logging an analytics event.
 */
package com.mivorio.dev278432.app601131;

final class MetadataTrackInfoCallback implements MetadataCallback {
	
	final Podcast22029 podcast;
	final AudioItem item;
	
	MetadataTrackInfoCallback(Podcast22029 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		podcast.removeDialog(3);
		podcast.clearTrackInfo();
		podcast.trackInfoTitle = item.title;
		// A null metadata result still shows the dialog, with artist, album and year set to empty
		// strings; the shoutcast field is blank in both cases.
		if ( metadata != null )
		{
			podcast.trackInfoArtist = metadata.artist;
			podcast.trackInfoAlbum = metadata.album;
			podcast.trackInfoYear = metadata.year;
		}
		else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.updateTrackInfoViews();
		podcast.showingTrackInfo = true;
		podcast.prepareTrackInfoDialog();
		podcast.showDialog(2);
		Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "MediaMetadata");
	}
}
