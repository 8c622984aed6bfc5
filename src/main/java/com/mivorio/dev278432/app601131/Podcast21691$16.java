/*
 * Fills the podcast's track fields from an AudioItem and its metadata, then shows the track info
 * and logs an analytics event. Null metadata leaves artist, album and year empty.
 */
package com.mivorio.dev278432.app601131;

final class TrackMetadataListener implements MetadataCallback
{
    final Podcast21691 podcast;
    private final AudioItem item;

    TrackMetadataListener(Podcast21691 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        podcast.removeDialog(3);
        Podcast21691.clearTrackInfo(podcast);
        podcast.trackTitle = item.title;
        if (metadata != null)
        {
            podcast.trackArtist = metadata.artist;
            podcast.trackAlbum = metadata.album;
            podcast.trackYear = metadata.year;
        }
        else
        {
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
        }
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;

        // prepareTrackInfo runs only after every field is set, and showingTrackInfo is true before
        // the dialog is shown.
        Podcast21691.prepareTrackInfo(podcast);
        podcast.showingTrackInfo = true;
        Podcast21691.showTrackInfoDialog(podcast);
        podcast.showDialog(2);
        Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "MediaMetadata");
    }
}
