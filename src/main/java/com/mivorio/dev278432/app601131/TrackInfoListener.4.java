/*
 * Receives TrackInfoFetcher results for one AudioItem. A success is passed to
 * podcast.showTrackInfo, and an error stores its HTML in podcast.lastBadHtml only for reason codes
 * -3 and -1, ignoring all other codes.
 */
package com.mivorio.dev278432.app601131;

final class TrackInfoListener implements TrackInfoFetcher.ResultListener {
    final Podcast22038 podcast;
    final AudioItem item;
    TrackInfoListener(final Podcast22038 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.showTrackInfo(item, trackInfo);
    }
    @Override
    public final void onError(String htmlContent, int reasonCode) {
        if (reasonCode != -3 && reasonCode != -1) return;
        podcast.lastBadHtml = htmlContent;
    }
}
