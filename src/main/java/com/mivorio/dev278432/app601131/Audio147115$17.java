/*
 * When metadata arrives, this removes dialog 3 and fills the Audio147115 track-info fields from
 * the item and the metadata. It then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev278432.app601131;

final class Audio147115$17 implements MetadataCallback {
    final Audio147115 outer;
    final AudioItem item;

    Audio147115$17(Audio147115 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.outer.removeDialog(3);
        Audio147115.access$5300(this.outer);

        this.outer.trackInfoTitle = this.item.title;
        if (trackMetadata != null) {
            this.outer.trackInfoArtist = trackMetadata.artist;
            this.outer.trackInfoAlbum = trackMetadata.album;
            this.outer.trackInfoYear = trackMetadata.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Shoutcast is always cleared, because this path gets no such data.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio147115.access$5100(this.outer);

        this.outer.showingTrackInfo = true;
        Audio147115.access$5500(this.outer);
        this.outer.showDialog(2);
        Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "MediaMetadata");
    }
}
