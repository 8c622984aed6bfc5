/*
 * Runnable that shows track info for one AudioItem when no metadata is available. It removes
 * dialog 3, takes title and description from the item, blanks the other fields, shows dialog 2 and
 * logs an analytics event labelled as an AssetFileDescriptor error.
 */
package com.mivorio.dev278432.app601131;

final class Podcast22047$17 implements Runnable {
    final AudioItem item;

    Podcast22047$17(Podcast22047 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Podcast22047.resetTrackInfoState(this.podcast);
        // Called before the fields are filled, unlike the metadata path, which calls it after
        // updateTrackInfoDisplay.
        Podcast22047.prepareTrackInfoDialog(this.podcast);
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        Podcast22047.updateTrackInfoDisplay(this.podcast);
        // showingTrackInfo is set before showDialog, as in the metadata path.
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
        Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Podcast22047 podcast;
}
