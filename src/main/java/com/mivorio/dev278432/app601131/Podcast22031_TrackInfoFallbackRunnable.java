/*
 * Fills the track info fields of a Podcast22031 from an audio item's title and description only,
 * then replaces dialog 3 with dialog 2 and records an analytics event.
 */
package com.mivorio.dev278432.app601131;

/**
 * Shows the track info dialog with only the title and description of an audio item.
 */
final class Podcast22031_TrackInfoFallbackRunnable implements Runnable {
    final Podcast22031 podcast;
    final AudioItem item;

    Podcast22031_TrackInfoFallbackRunnable(Podcast22031 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        podcast.prepareTrackInfoView();
        podcast.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are set to empty strings before updateTrackInfoViews
        // runs, so it sees only the item's title and description.
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoViews();
        podcast.trackInfoShowing = true;
        podcast.showDialog(2);
        Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
