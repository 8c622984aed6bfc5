/*
 * Runnable that shows track info built only from the AudioItem: it removes dialog 3, resets and
 * refreshes the podcast's track-info state, takes title and description from the item with the
 * other fields blank, shows dialog 2, and logs an analytics event.
 */
package com.mivorio.dev278432.app601131;

final class TrackInfoFallbackRunnable implements Runnable {
    final Podcast22038 podcast;
    final AudioItem item;

    TrackInfoFallbackRunnable(Podcast22038 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast22038.resetTrackInfo(podcast);
        Podcast22038.refreshTrackInfo(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast22038.prepareTrackInfo(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
        Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
