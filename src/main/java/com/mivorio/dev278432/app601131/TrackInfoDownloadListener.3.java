/*
 * Listener for a track-info download for one audio item; a result is passed on to the podcast
 * object together with that item.
 */
package com.mivorio.dev278432.app601131;

final class TrackInfoDownloadListener implements TrackInfoFetcher.DownloadListener {
    final Podcast22032 podcast;
    final AudioItem item;
    
    TrackInfoDownloadListener(Podcast22032 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void onDownloaded(TrackInfo info) {
        Podcast22032.access$2700(podcast, item, info);
    }
    
    @Override
    public final void onError(String html, int error) {
        // Other error codes are ignored.
        if (error == -3 || error == -1) {
            podcast.lastBadHtml = html;
        }
    }
}
