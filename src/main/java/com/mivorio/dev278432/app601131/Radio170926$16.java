/*
 * MetadataCallback that shows the owner's track-info dialog for one AudioItem. It removes dialog
 * 3, resets the track-info state, takes the title and description from the item and the artist,
 * album and year from the metadata, clears the Shoutcast field, refreshes the display, marks track
 * info as showing, opens dialog 2 and logs an analytics event.
 */
package com.mivorio.dev278432.app601131;

final class Radio170926$16 implements MetadataCallback {
    final Radio170926 owner;
    final AudioItem item;

    Radio170926$16(Radio170926 radio, AudioItem audioItem) {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata data) {
        this.owner.removeDialog(3);
        Radio170926.resetTrackInfoState(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // With null metadata, artist, album and year become empty strings instead of keeping
        // earlier values.
        if (data != null) {
            this.owner.trackInfoArtist = data.artist;
            this.owner.trackInfoAlbum = data.album;
            this.owner.trackInfoYear = data.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio170926.updateTrackInfoDisplay(this.owner);
        this.owner.showingTrackInfo = true;
        Radio170926.prepareTrackInfoDialog(this.owner);
        this.owner.showDialog(2);
        Analytics.trackEasyEventWithCategory("Radio", "Show Track Info", "MediaMetadata");
    }
}
