/*
 * Receives the result of a track-info fetch for one AudioItem on a Podcast22044 screen: a result
 * is shown through showTrackInfo, while an error only keeps the returned text in lastBadHtml, and
 * only for two codes.
 */
package com.mivorio.dev278432.app601131;

final class Podcast22044$15 implements TrackInfoFetcher.ResultListener {
    final Podcast22044 podcast;
    final AudioItem item;

     Podcast22044$15(Podcast22044 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        Podcast22044.showTrackInfo(podcast, item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the response text
        if (errorCode != -3 && errorCode != -1) {
            return;
        }

        podcast.lastBadHtml = html;
    }
}
