/*
 * Handles a metadata result for one audio item. It removes dialog 3 and fills the owner's
 * track-info fields from the item and the metadata, then shows dialog 2 and logs the event.
 */
package com.mivorio.dev278432.app601131;

final class Podcast22030$16 implements MetadataCallback
{
    final Podcast22030 owner;
    final AudioItem item;

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        Podcast22030.resetTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
        // A null metadata gives empty strings for artist, album and year, so the dialog still
        // shows the title and description.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Podcast22030.updateTrackInfoDisplay(owner);
        owner.results = true;
        Podcast22030.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
        Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "MediaMetadata");
    }

    Podcast22030$16(Podcast22030 podcast, AudioItem item)
    {
        this.owner = podcast;
        this.item = item;
    }
}
