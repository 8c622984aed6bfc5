/*
 * Runnable that opens the same track-info dialog as the metadata callback, using only the item's
 * title and description and blanking artist, album, year and Shoutcast. Here
 * prepareTrackInfoDialog runs before the fields are filled, and the analytics label names the
 * AssetFileDescriptor error case.
 */
package com.mivorio.dev278432.app601131;

final class Radio170926$17 implements Runnable {
    final Radio170926 owner;
    final AudioItem item;

    Radio170926$17(Radio170926 radio, AudioItem audioItem) {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Radio170926.resetTrackInfoState(this.owner);
        Radio170926.prepareTrackInfoDialog(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio170926.updateTrackInfoDisplay(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.trackEasyEventWithCategory("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
