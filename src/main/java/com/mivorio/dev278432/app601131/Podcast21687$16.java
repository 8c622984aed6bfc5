/*
 * Fills the activity's track-info fields from the received metadata, swaps the loading dialog for
 * the track-info dialog, and logs an analytics event. Title and description always come from the
 * item itself.
 */
package com.mivorio.dev278432.app601131;

// -----------------------------------------------------------------------------------------

final class Podcast21687$16 implements MetadataCallback {
    final Podcast21687 outer;
    final AudioItem item;

    Podcast21687$16(Podcast21687 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackMetadata(final TrackMetadata metadata) {
        this.outer.removeDialog(3); // track info loading dialog
        this.outer.clearTrackInfo();
        this.outer.trackInfoTitle = item.title;
        // Null metadata still shows the dialog, with artist, album and year set to empty strings.
        if (metadata != null) {
            this.outer.trackInfoArtist = metadata.artist;
            this.outer.trackInfoAlbum = metadata.album;
            this.outer.trackInfoYear = metadata.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = item.description;
        this.outer.refreshTrackInfoView();
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2); // track info dialog
        Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "MediaMetadata");
    }
}

// -----------------------------------------------------------------------------------------
