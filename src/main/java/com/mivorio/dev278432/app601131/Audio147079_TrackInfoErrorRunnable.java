/*
 * Shows the owner's track info with only the item's title and description, the artist, album, year
 * and shoutcast lines blank. It removes dialog 3, clears the owner's fetch state, shows dialog 2
 * and logs an error event.
 */
package com.mivorio.dev278432.app601131;

final class Audio147079_TrackInfoErrorRunnable implements Runnable {

    final AudioItem item;
    final Audio147079 owner;

    Audio147079_TrackInfoErrorRunnable(final Audio147079 owner, final AudioItem item) {

        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        owner.resetTrackInfoState();

        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;

        owner.updateTrackInfoDisplay();

        owner.trackInfoShowing = true;
        owner.showDialog(2);

        Analytics.trackEasyEventWithCategory("Audio",
            "Show Track Info", "Error (AssetFileDescriptor)");

    }
}
