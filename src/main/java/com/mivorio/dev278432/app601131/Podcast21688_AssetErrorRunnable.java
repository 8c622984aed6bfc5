/*
 * Closes dialog 3, clears the Podcast21688's pending info fetch and shows dialog 2 with only the
 * item's title and description, then logs an AssetFileDescriptor error event.
 */
package com.mivorio.dev278432.app601131;

final class AssetErrorRunnable implements Runnable
{

	AssetErrorRunnable(Podcast21688 podcast, AudioItem audioitem)
	{
		this.podcast = podcast;
		this.item = audioitem;
	}

	@Override
	public final void run()
	{
		this.podcast.removeDialog(3);
		this.podcast.infoTask = null;
		this.podcast.pendingItem = null;
		this.podcast.trackTitle = this.item.title;
		// The other fields are blanked, so nothing from an earlier track stays in the dialog.
		this.podcast.trackArtist = "";
		this.podcast.trackAlbum = "";
		this.podcast.trackYear = "";
		this.podcast.trackShoutcast = "";
		this.podcast.trackDescription = this.item.description;
		this.podcast.trackInfoScrollY = 0;
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
		Analytics.trackEventWithCategory("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
    final Podcast21688 podcast;
    final AudioItem item;

}
