/*
 * Metadata callback for one AudioItem. It fills the podcast's track-info fields with the item's
 * title and description and the metadata's artist, album and year, then shows dialog 2 and logs an
 * analytics event.
 */
package com.mivorio.dev278432.app601131;

final class Podcast22047$16 implements MetadataCallback {
    final AudioItem item;

    Podcast22047$16(Podcast22047 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.podcast.removeDialog(3);
        Podcast22047.resetTrackInfoState(this.podcast);
        this.podcast.trackInfoTitle = this.item.title;
        // A null metadata still shows the dialog, with artist, album and year set to empty
        // strings.
        if (metadata != null) {
            this.podcast.trackInfoArtist = metadata.artist;
            this.podcast.trackInfoAlbum = metadata.album;
            this.podcast.trackInfoYear = metadata.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        Podcast22047.updateTrackInfoDisplay(this.podcast);
        this.podcast.showingTrackInfo = true;
        Podcast22047.prepareTrackInfoDialog(this.podcast);
        this.podcast.showDialog(2);
        Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "MediaMetadata");
    }

    final Podcast22047 podcast;
}
