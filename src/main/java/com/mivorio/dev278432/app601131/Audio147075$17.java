package com.mivorio.dev278432.app601131;

final class Audio147075$17 implements MetadataCallback
{
	final Audio147075 owner;
	final AudioItem item;

	Audio147075$17(Audio147075 audio147075, AudioItem audioitem)
	{
		owner = audio147075;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.stopTrackInfoLoading();
		// All fields are set before updateTrackInfoFields and showDialog so the dialog shows this
		// track.
		owner.trackInfoTitle = item.title;
		if (trackmetadata != null)
		{
			owner.trackInfoArtist = trackmetadata.artist;
			owner.trackInfoAlbum = trackmetadata.album;
			owner.trackInfoYear = trackmetadata.year;
		} else
		{
			// Missing metadata gives empty strings rather than null.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.startTrackInfoBlink();
		owner.showDialog(2);
		// The label records that the info came from MediaMetadata.
		Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "MediaMetadata");
	}
}
