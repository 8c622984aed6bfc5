/*
 * Runnable that closes dialog 3 and shows the track-info dialog with only the item's title and
 * description, blanking the artist, album, year and shoutcast fields, then logs an analytics event
 * labelled as an error.
 */
package com.mivorio.dev278432.app601131;

final class TrackInfoFallback implements Runnable
{
	final Podcast22029 podcast;
	final AudioItem item;
	
	TrackInfoFallback(Podcast22029 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		podcast.clearTrackInfo();
		// Here the dialog is prepared before the fields are set, and updateTrackInfoViews then
		// pushes the new values into its views.
		podcast.prepareTrackInfoDialog();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.updateTrackInfoViews();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
		Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
