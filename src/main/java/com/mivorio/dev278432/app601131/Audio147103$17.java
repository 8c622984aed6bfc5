/*
 * Fills the owner's track info fields for one AudioItem from retrieved metadata, then shows dialog
 * 2 after removing dialog 3.
 */
package com.mivorio.dev278432.app601131;

final class Audio147103$17
        implements MetadataCallback
{
    final Audio147103 owner;
    final AudioItem item;

    Audio147103$17(Audio147103 audio147103, AudioItem audioitem)
    {
        owner = audio147103;
        item = audioitem;
    }

    @Override
    public final void onMetadataRetrieved(TrackMetadata trackmetadata)
    {
        owner.removeDialog(3);
        owner.showTrackInfoLayout();
        owner.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year rather than leaving values from an earlier
        // track in the fields.
        if (trackmetadata != null)
        {
            owner.trackInfoArtist = trackmetadata.artist;
            owner.trackInfoAlbum = trackmetadata.album;
            owner.trackInfoYear = trackmetadata.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showTrackInfoControls();
        owner.showingTrackInfo = true;
        // The fields and showingTrackInfo are set before prepareTrackInfoDialog and showDialog(2),
        // so both calls see this item's values.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
        Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "MediaMetadata");
    }
}
