/*
 * Fills track info without any metadata: title and description come from the item, while artist,
 * album, year and shoutcast are empty strings. It then swaps dialog 3 for dialog 2 and logs the
 * error case to analytics.
 */
package com.mivorio.dev278432.app601131;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio147117 audio;
    final AudioItem item;

    TrackInfoErrorRunnable(Audio147117 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio147117.access$5300(this.audio);
        Audio147117.access$5500(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio147117.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
