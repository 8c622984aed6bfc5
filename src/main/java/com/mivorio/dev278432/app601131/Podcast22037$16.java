/*
 * Handles the metadata result for one AudioItem: it closes dialog 3, resets and refills the
 * podcast's track-info fields from the item and the result, then shows dialog 2 and logs an
 * analytics event.
 */
package com.mivorio.dev278432.app601131;

final class Podcast22037$16 implements MetadataCallback {
    final Podcast22037 podcast;
    final AudioItem item;

    Podcast22037$16(Podcast22037 podcast_, AudioItem item_) {
        podcast = podcast_;
        item = item_;
    }

    @Override
    public final void onMetadata(TrackMetadata result) {
        podcast.removeDialog(3);
        Podcast22037.resetTrackInfoState(podcast);
        podcast.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and genre blank; title and
        // description always come from the item and year is always empty.
        if (result != null) {
            podcast.trackInfoArtist = result.artist;
            podcast.trackInfoAlbum = result.album;
            podcast.trackInfoGenre = result.genre;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoGenre = "";
        }
        podcast.trackInfoYear = "";
        podcast.trackInfoDescription = item.description;
        Podcast22037.updateTrackInfoDisplay(podcast);
        // Marked available only after the display is updated, then the dialog is prepared and
        // shown.
        podcast.trackInfoAvailable = true;
        Podcast22037.prepareTrackInfoDialog(podcast);
        podcast.showDialog(2);
        Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "MediaMetadata");
    }
}
