/*
 * Receives metadata for one AudioItem and fills the podcast's track-info fields from it, taking
 * the title and description from the item. It then closes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev278432.app601131;

final class Podcast22036$16 implements MetadataCallback {

    Podcast22036$16(Podcast22036 podcast, AudioItem item) {
        super();
        this.podcast= podcast;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        podcast.removeDialog(3);
        Podcast22036.access$4700(podcast);
        podcast.trackInfoTitle = item.title;
        // Without metadata, artist, album and year are set to empty strings, so values from an
        // earlier track are not shown.
        if (metadata != null) {
            podcast.trackInfoArtist = metadata.artist;
            podcast.trackInfoAlbum = metadata.album;
            podcast.trackInfoYear = metadata.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast22036.access$4500(podcast);
        // The fields above are all assigned before access$4500 runs, and showingTrackInfo is set
        // before access$4900 and showDialog(2).
        podcast.showingTrackInfo = true;
        Podcast22036.access$4900(podcast);
        podcast.showDialog(2);
        Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "MediaMetadata");
    }

    final Podcast22036 podcast;
    final AudioItem item;
}
