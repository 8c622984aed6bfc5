/*
 * Callback that removes dialog 3, fills Audio's track info fields from the delivered metadata and
 * the item, marks track info as showing, and opens dialog 2.
 */
package com.mivorio.dev278432.app601131;

final class TrackInfoMetadataCallback implements MetadataCallback {

    // Fields
    final AudioItem item;
    final Audio audio;

    // Constructors
    TrackInfoMetadataCallback(Audio audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        audio.removeDialog(3);
        Audio.access$5300(this.audio);
        audio.trackInfoTitle = this.item.title;
        // Null metadata still shows the dialog: artist, album and year become empty strings, while
        // title and description come from the item.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        Audio.access$5100(this.audio);
        audio.showingTrackInfo = true;
        Audio.access$5500(this.audio);
        this.audio.showDialog(2);
        // The analytics label tells this path apart from the error path.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
