/*
 * Shows the track-info dialog for one audio item when reading its metadata fails. Dialog 3 is
 * removed, title and description come from the item, dialog 2 is shown, and an analytics event
 * records this error path.
 */
package com.mivorio.dev278432.app601131;

final class Podcast21690$17 implements Runnable {
    final Podcast21690 owner;
    final AudioItem item;

    Podcast21690$17(Podcast21690 podcast, AudioItem audioItem) {
        super();
        this.owner = podcast;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Podcast21690.access$4700(this.owner);
        Podcast21690.access$4900(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // Cleared so that fields from an item shown earlier do not appear in the dialog.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Podcast21690.access$4500(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
