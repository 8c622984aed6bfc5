/*
 * Metadata callback that fills the podcast's track-info fields for one AudioItem, then shows
 * dialog 2 after removing dialog 3 and logs an analytics event. Title and description always come
 * from the item, while artist, album and year come from the metadata, or are blank when it is
 * null.
 */
package com.mivorio.dev278432.app601131;

final class TrackInfoMetadataCallback implements MetadataCallback {
    final Podcast22038 podcast;
    final AudioItem item;
    TrackInfoMetadataCallback(final Podcast22038 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        podcast.removeDialog(3);
        Podcast22038.resetTrackInfo(podcast);
        podcast.trackInfoTitle = item.title;
        if (trackMetadata != null) {
            podcast.trackInfoArtist = trackMetadata.artist;
            podcast.trackInfoAlbum = trackMetadata.album;
            podcast.trackInfoYear = trackMetadata.year;
        }
        else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast22038.prepareTrackInfo(podcast);
        podcast.showingTrackInfo = true;
        // Here the refresh runs after the fields are set and showingTrackInfo is true, whereas the
        // fallback runnable refreshes before setting them.
        Podcast22038.refreshTrackInfo(podcast);
        podcast.showDialog(2);
        Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "MediaMetadata");
    }
}
