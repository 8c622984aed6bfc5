/*
 * Closes the loading dialog and shows the track-info dialog with only the item's title and
 * description, every other field empty, then logs an analytics event labelled as an error case.
 */
package com.mivorio.dev278432.app601131;

// -----------------------------------------------------------------------------------------

final class Podcast21687$17 implements Runnable {
    final Podcast21687 outer;
    final AudioItem item;

    Podcast21687$17(Podcast21687 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3); // track info loading dialog
        this.outer.clearTrackInfo();
        // Here the dialog is prepared before the fields are set, the reverse of the order in the
        // metadata callback.
        this.outer.prepareTrackInfoDialog();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.refreshTrackInfoView();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2); // track info dialog
        Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

// -----------------------------------------------------------------------------------------
