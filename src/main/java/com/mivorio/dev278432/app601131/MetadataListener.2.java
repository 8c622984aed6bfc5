/*
 * Handles a metadata lookup for one AudioItem. It fills the Audio147117 track-info fields from the
 * metadata, or with empty strings when metadata is null, takes title and description from the
 * item, then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev278432.app601131;

final class MetadataListener implements MetadataCallback {
    final Audio147117 audio;
    final AudioItem item;

    MetadataListener(Audio147117 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataRetrieved(TrackMetadata metadata) {
        this.audio.removeDialog(3);
        Audio147117.access$5300(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.audio.trackInfoArtist = metadata.artist;
            this.audio.trackInfoAlbum = metadata.album;
            this.audio.trackInfoYear = metadata.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio147117.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        Audio147117.access$5500(this.audio);
        // Every track-info field and showingTrackInfo are set before showDialog(2), so the dialog
        // is opened with this item's values.
        this.audio.showDialog(2);
        Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "MediaMetadata");
    }
}
