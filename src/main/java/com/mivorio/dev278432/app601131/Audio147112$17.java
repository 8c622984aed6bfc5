/*
 * Fills in and opens the track info dialog when an item's metadata arrives: it removes dialog 3,
 * takes the title and description from the item and artist, album and year from the metadata,
 * refreshes the layout, shows dialog 2 and records an analytics event.
 */
package com.mivorio.dev278432.app601131;

final class Audio147112$17 
    implements MetadataCallback
{
    final Audio147112 owner;
    final AudioItem item;

    Audio147112$17(Audio147112 audio147112, AudioItem audioitem)
    {
        super();
        owner = audio147112;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata /* meta */)
    {
        owner.removeDialog(3);
        owner.clearTrackInfoLoading();
        owner.trackInfoTitle = item.title;
        // Without metadata, the artist, album and year are shown blank.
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
        owner.refreshTrackInfoLayout();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
        Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "MediaMetadata");
    }
}
