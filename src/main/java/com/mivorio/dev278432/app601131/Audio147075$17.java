/*
 * Once track metadata arrives, clears dialog 3 and the loading state, fills the owner's track-info
 * fields from the item and the metadata, shows dialog 2 and records an analytics event.
 */
package com.mivorio.dev278432.app601131;

final class Audio147075$17 implements MetadataCallback
{
	final Audio147075 owner;
	final AudioItem item;

	Audio147075$17(Audio147075 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		owner.removeDialog(3);
		owner.stopTrackInfoLoading();
		owner.trackInfoTitle = item.title;
		// Null metadata blanks artist, album and year so that values from an earlier track are not
		// shown.
		if (metadata != null)
		{
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
		Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "MediaMetadata");
	}
}
