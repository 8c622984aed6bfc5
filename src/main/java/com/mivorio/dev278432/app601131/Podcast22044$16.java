/*
 * Fills the Podcast22044 track-info fields from media metadata for one item and shows the dialog:
 * dialog 3 is removed, old fields are cleared, the title and description come from the item, and
 * the artist, album and year come from the metadata, or are empty when it is null.
 */
package com.mivorio.dev278432.app601131;

final class Podcast22044$16 implements MetadataCallback {
    final Podcast22044 podcast;
    final AudioItem item;

     Podcast22044$16(Podcast22044 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        podcast.removeDialog(3);
        Podcast22044.clearTrackInfo(podcast);
        podcast.trackInfoTitle = item.title;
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
        Podcast22044.bindTrackInfo(podcast);
        podcast.showingTrackInfo = true;
        Podcast22044.prepareTrackInfoDialog(podcast);
        podcast.showDialog(2);
        // The last label records that this info came from metadata.
        Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "MediaMetadata");
    }
}
