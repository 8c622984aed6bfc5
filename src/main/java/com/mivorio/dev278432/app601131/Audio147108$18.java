/*
 * A Runnable that shows track info for one AudioItem without any metadata. It removes dialog 3,
 * uses only the item's title and description, clears the other fields, opens dialog 2, and logs an
 * analytics event labelled as an AssetFileDescriptor error.
 */
package com.mivorio.dev278432.app601131;

final class Audio147108$18 implements Runnable {
    final Audio147108 audio;
    final AudioItem item;

    Audio147108$18(Audio147108 audio147108, AudioItem audioItem) {
        this.audio = audio147108;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio147108.access$5300(this.audio);
        Audio147108.access$5500(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // Every field besides title and description is cleared here, because no metadata source
        // exists on this path.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio147108.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
