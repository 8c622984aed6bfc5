/*
 * Puts an item's metadata into the owner's track info dialog. Title and description always come
 * from the item. Artist, album and year come from the metadata, or are blank when it is null. The
 * fields are refreshed before the dialog is prepared and dialog 2 is shown, and an analytics event
 * then records the MediaMetadata source.
 */
package com.mivorio.dev278432.app601131;

final class Audio147098_TrackInfoMetadataCallback
    implements MetadataCallback
{
    final Audio147098 owner;
    final AudioItem item;
    
    Audio147098_TrackInfoMetadataCallback(Audio147098 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata)
    {
        owner.removeDialog(3);
        Audio147098.resetTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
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
        Audio147098.refreshTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        Audio147098.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
        Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "MediaMetadata");
    }
}
