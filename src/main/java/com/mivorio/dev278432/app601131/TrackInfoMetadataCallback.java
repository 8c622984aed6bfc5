/*
 * Receives retrieved metadata for one AudioItem and shows it on the owner: it removes dialog 3,
 * releases the downloader, copies title and description from the item and artist, album and year
 * from the metadata, then prepares and opens dialog 2 and logs an analytics event.
 */
package com.mivorio.dev278432.app601131;

final class TrackInfoMetadataCallback implements MetadataCallback {
    final Audio147076 owner;
    final AudioItem item;

    @Override
    public final void onMetadataRetrieved(TrackMetadata metadata) {
        this.owner.removeDialog(3);
        this.owner.cleanupTrackDownloader();
        this.owner.trackInfoTitle = this.item.title;
        // Null metadata blanks artist, album and year, so values left by an earlier track are not
        // shown.
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoValues();
        this.owner.showingTrackInfo = true;
        // Here the dialog is prepared after the values are set and updated, just before it is
        // shown.
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
        AnalyticsHelper.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    TrackInfoMetadataCallback(Audio147076 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
