/*
 * Handles a metadata result for one AudioItem: after removing dialog 3 it fills the outer object's
 * track-info fields and shows dialog 2. Title and description always come from the item, the
 * Shoutcast field is cleared, and an analytics event is logged. The dialog is prepared only after
 * the fields are set and refreshed.
 */
package com.mivorio.dev278432.app601131;

final class Audio147078$17 implements MetadataCallback {
    final AudioItem item;
    final Audio147078 outer;

    Audio147078$17(Audio147078 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.outer.removeDialog(3);
        this.outer.resetTrackInfoState();
        this.outer.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year left empty.
        if (trackMetadata != null) {
            this.outer.trackInfoArtist = trackMetadata.artist;
            this.outer.trackInfoAlbum = trackMetadata.album;
            this.outer.trackInfoYear = trackMetadata.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.refreshTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
        Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "MediaMetadata");
    }
}
