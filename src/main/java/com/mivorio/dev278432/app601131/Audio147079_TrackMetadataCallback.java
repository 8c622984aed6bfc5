/*
 * Turns one item's tag metadata into the owner's track info dialog. It removes progress dialog 3
 * and clears the owner's fetch state. It takes title and description from the item and artist,
 * album and year from the result, then shows dialog 2 and logs the event.
 */
package com.mivorio.dev278432.app601131;

final class Audio147079_TrackMetadataCallback implements MetadataCallback {

    final AudioItem item;
    final Audio147079 owner;

    Audio147079_TrackMetadataCallback(final Audio147079 owner, final AudioItem item) {

        this.owner = owner;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. All trackInfo fields are set first, so dialog
     * 2 shows this item's values.
     */
    @Override
    public final void onMetadata(final TrackMetadata result) {

        owner.removeDialog(3);

        owner.resetTrackInfoState();

        owner.trackInfoTitle = this.item.title;
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        }
        else {
            // A null result blanks artist, album and year, so values left from an earlier track
            // are not shown.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;

        owner.updateTrackInfoDisplay();

        owner.trackInfoShowing = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);

        Analytics.trackEasyEventWithCategory("Audio",
            "Show Track Info", "MediaMetadata");
    }
}
