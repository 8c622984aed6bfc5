/*
 * Fallback run when track info is read without metadata: it removes dialog 3, clears the request
 * and shows dialog 2 with only the item's title and description, leaving the other fields blank,
 * and logs an analytics event for this error case.
 */
package com.mivorio.dev278432.app601131;

final class Podcast22042$17
    implements Runnable
{
    final Podcast22042 podcast;
    final AudioItem item;

    Podcast22042$17(Podcast22042 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Podcast22042.clearTrackInfoRequest(podcast);
        Podcast22042.prepareTrackInfoDialog(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // Refreshes the track info after the fields are set, then flags it as showing before
        // dialog 2 opens.
        Podcast22042.updateTrackInfo(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
        AnalyticsHelper.trackEasyEventWithCategory("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
