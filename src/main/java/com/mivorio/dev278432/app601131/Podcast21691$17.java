/*
 * Shows track info for an AudioItem using only its title and description, with the other fields
 * blank, then logs an error analytics event.
 */
package com.mivorio.dev278432.app601131;

final class ErrorTrackInfoRunnable implements Runnable
{
    final Podcast21691 podcast;
    private final AudioItem item;

    ErrorTrackInfoRunnable(Podcast21691 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Podcast21691.clearTrackInfo(podcast);
        Podcast21691.showTrackInfoDialog(podcast);
        // Unlike the metadata path, showTrackInfoDialog runs here before the fields are set;
        // prepareTrackInfo still follows them.
        podcast.trackTitle = item.title;
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;

        Podcast21691.prepareTrackInfo(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
        Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
