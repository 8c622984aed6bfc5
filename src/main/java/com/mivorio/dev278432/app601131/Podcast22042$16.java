/*
 * Callback that fills the podcast's track-info fields for one item and shows dialog 2, after
 * removing dialog 3 and clearing the pending request. Title and description always come from the
 * item; artist, album and year come from the metadata, or are blank when it is null.
 */
package com.mivorio.dev278432.app601131;

final class Podcast22042$16
    implements MetadataCallback
{
    final Podcast22042 podcast;
    final AudioItem item;

    Podcast22042$16(Podcast22042 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        podcast.removeDialog(3);
        Podcast22042.clearTrackInfoRequest(podcast);
        podcast.trackInfoTitle = item.title;
        if (metadata != null)
        {
            podcast.trackInfoArtist = metadata.artist;
            podcast.trackInfoAlbum = metadata.album;
            podcast.trackInfoYear = metadata.year;
        }
        else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // The fields are all assigned before updateTrackInfo and prepareTrackInfoDialog run, so
        // both see this item's values.
        Podcast22042.updateTrackInfo(podcast);
        podcast.showingTrackInfo = true;
        Podcast22042.prepareTrackInfoDialog(podcast);
        podcast.showDialog(2);
        AnalyticsHelper.trackEasyEventWithCategory("Podcast", "Show Track Info", "MediaMetadata");
    }
}
