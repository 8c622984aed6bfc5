/*
 * A callback that fills Audio147108's track-info fields once metadata for one AudioItem arrives.
 * It takes title and description from the item, and artist, album and year from the metadata. It
 * then marks track info as showing, opens dialog 2 after removing dialog 3, and logs an analytics
 * event labelled MediaMetadata.
 */
package com.mivorio.dev278432.app601131;

final class Audio147108$17 implements MetadataCallback {
    final Audio147108 audio;
    final AudioItem item;

    Audio147108$17(Audio147108 audio147108, AudioItem audioItem) {
        this.audio = audio147108;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataRetrieved(TrackMetadata metadata) {
        this.audio.removeDialog(3);
        Audio147108.access$5300(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // A null result clears artist, album and year to empty strings, so values from an earlier
        // track are never left on screen.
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
        Audio147108.access$5100(this.audio);
        // showingTrackInfo is set before showDialog(2) is called.
        this.audio.showingTrackInfo = true;
        Audio147108.access$5500(this.audio);
        this.audio.showDialog(2);
        Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "MediaMetadata");
    }
}
