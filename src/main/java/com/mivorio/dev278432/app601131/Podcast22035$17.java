/*
 * Shows track info for an item without metadata: it removes dialog 3, clears and refreshes the
 * view, fills only the title and description, then shows dialog 2.
 */
package com.mivorio.dev278432.app601131;

final class Podcast22035$17 implements Runnable{
	final Podcast22035 owner;
	final AudioItem item;
	Podcast22035$17(Podcast22035 context, final AudioItem item){
		this.owner=context;
		this.item=item;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.refreshTrackInfoView();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.shoutcastInfo = "";
		owner.trackDescription = item.description;
		owner.prepareTrackInfoRows();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		// The analytics label tags this error path.
		Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
