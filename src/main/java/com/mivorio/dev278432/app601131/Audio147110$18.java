/*
 * Fallback that shows track-info dialog 2 with only the item's title and description, labelled as
 * the error path in analytics.
 */
package com.mivorio.dev278432.app601131;

final class Audio147110$18 implements Runnable {
    final Audio147110 owner;
    final AudioItem item;

    Audio147110$18(Audio147110 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
		
		owner.removeDialog(3);
		owner.cleanupTrackInfo();
		// Unlike the metadata callback, this resets the dialog before the fields are filled in.
		owner.resetTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.hookupTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		AnalyticsHelper.trackEasyEventWithCategory("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
