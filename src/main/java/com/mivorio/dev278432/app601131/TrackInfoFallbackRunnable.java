/*
 * Shows track info without metadata: it removes dialog 3, releases the track downloader, fills the
 * owner's fields with the item's title and description and blanks the rest, then opens dialog 2
 * and logs an analytics event.
 */
package com.mivorio.dev278432.app601131;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio147076 owner;
    final AudioItem item;

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.cleanupTrackDownloader();
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Called only after every field is set, so the dialog shows these values.
        this.owner.updateTrackInfoValues();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        AnalyticsHelper.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    TrackInfoFallbackRunnable(Audio147076 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
