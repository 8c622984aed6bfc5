/*
 * Runnable that removes dialog 3, calls two Audio accessors, then fills the track info fields from
 * the item's title and description alone, with artist, album, year and shoutcast left empty, and
 * shows dialog 2.
 */
package com.mivorio.dev278432.app601131;

final class TrackInfoErrorRunnable implements Runnable {

    // Fields
    final AudioItem item;
    final Audio audio;

    // Constructors
    TrackInfoErrorRunnable(Audio audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio.access$5300(this.audio);
        Audio.access$5500(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        // The analytics label marks that track info came from this error path.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
