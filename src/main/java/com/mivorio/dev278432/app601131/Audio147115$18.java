/*
 * Used when metadata cannot be read: removes dialog 3 and shows dialog 2 with only the item's
 * title and description, the other fields set to empty. It then logs this error case to analytics.
 */
package com.mivorio.dev278432.app601131;

final class Audio147115$18 implements Runnable {
    final Audio147115 outer;
    final AudioItem item;

    Audio147115$18(Audio147115 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio147115.access$5300(this.outer);
        // Unlike the metadata callback, this calls access$5500 before the fields are filled, not
        // after.
        Audio147115.access$5500(this.outer);

        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio147115.access$5100(this.outer);

        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
        Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
