/*
 * Receives a track-info fetch result for one AudioItem. A result goes to
 * Podcast21691.showTrackInfo with that item, an error of -3 or -1 stores the returned html on the
 * podcast, and any other code is dropped.
 */
package com.mivorio.dev278432.app601131;

final class TrackInfoListener implements TrackInfoFetcher.ResultListener
{
    final Podcast21691 podcast;
    private final AudioItem item;

    TrackInfoListener(Podcast21691 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo trackInfo)
    {
        Podcast21691.showTrackInfo(podcast, item, trackInfo);
    }

    @Override
    public final void onError(String html, int error)
    {
        switch (error)
        {
            case -3:
            case -1:
                podcast.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
