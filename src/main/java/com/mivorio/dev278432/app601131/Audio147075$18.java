/*
 * Fallback for an AssetFileDescriptor error that shows dialog 2 with only the item's title and
 * description, blanks the other fields and logs the error event.
 */
package com.mivorio.dev278432.app601131;

final class Audio147075$18 implements Runnable
{
	final Audio147075 owner;
	final AudioItem item;

	Audio147075$18(Audio147075 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.stopTrackInfoLoading();
		// Unlike the metadata callback, this prepares the dialog before the fields are assigned.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
