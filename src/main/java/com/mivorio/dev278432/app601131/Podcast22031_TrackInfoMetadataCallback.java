/*
 * Fills the track info fields of a Podcast22031 from a TrackMetadata result, taking title and
 * description from the audio item and artist, album and year from the metadata, then replaces
 * dialog 3 with dialog 2 and records an analytics event.
 */
package com.mivorio.dev278432.app601131;

/**
 * Shows the track info dialog with the metadata read for an audio item.
 */
final class Podcast22031_TrackInfoMetadataCallback implements MetadataCallback {
    final Podcast22031 podcast;
    final AudioItem item;

    Podcast22031_TrackInfoMetadataCallback(Podcast22031 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        podcast.trackInfoTitle = item.title;
        // A null metadata result leaves artist, album and year as empty strings, so the dialog
        // still opens with the item's title and description.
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
        podcast.updateTrackInfoViews();
        podcast.trackInfoShowing = true;
        podcast.prepareTrackInfoView();
        podcast.showDialog(2);
        Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "MediaMetadata");
    }
}
