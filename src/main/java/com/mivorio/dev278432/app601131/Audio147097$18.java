/*
 * Fallback run when metadata can't be read. It closes dialog 3, resets and prepares the track-info
 * state, fills only the item's title and description with blanks elsewhere, shows dialog 2 and
 * logs the failure.
 */
package com.mivorio.dev278432.app601131;

final class Audio147097$18 implements Runnable {
    final Audio147097 owner;
    final AudioItem item;

    Audio147097$18(Audio147097 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio147097.resetTrackInfoState(this.owner);
        Audio147097.prepareTrackInfoDialog(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio147097.updateTrackInfoDisplay(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
