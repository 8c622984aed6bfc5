/*
 * Metadata callback that closes dialog 3, fills the owner's track-info fields from the item and
 * the metadata, and marks track info as showing. It then prepares and shows dialog 2 and records
 * an analytics event.
 */
package com.mivorio.dev278432.app601131;

final class Audio147073$17
    implements MetadataCallback
{

    final Audio147073 owner;
    final AudioItem item;

    Audio147073$17(Audio147073 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        owner.removeDialog(3);
        Audio147073.resetTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
        // Null metadata sets artist, album and year to empty strings, so values from an earlier
        // track are not shown.
        if(metadata != null)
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
        Audio147073.updateTrackInfoDisplay(owner);
        owner.showingTrackInfo = true;
        Audio147073.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
        Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "MediaMetadata");
    }
}
