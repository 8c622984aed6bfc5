/*
 * Shows dialog 2 for the item with only its title and description, after removing dialog 3 and
 * clearing artist, album, year and Shoutcast; the analytics event labels this as the
 * AssetFileDescriptor error case. Unlike the metadata callback, it prepares the dialog before
 * setting the fields.
 */
package com.mivorio.dev278432.app601131;

final class Audio147078$18 implements Runnable {
    final AudioItem item;
    final Audio147078 outer;

    Audio147078$18(Audio147078 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.resetTrackInfoState();
        this.outer.prepareTrackInfoDialog();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.refreshTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
        Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
