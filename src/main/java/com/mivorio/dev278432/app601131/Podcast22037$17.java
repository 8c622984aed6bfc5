/*
 * Shows the track-info dialog for one AudioItem with only its title and description, leaving the
 * other fields blank, and logs the analytics event under an error label.
 */
package com.mivorio.dev278432.app601131;

final class Podcast22037$17 implements Runnable {
    final Podcast22037 podcast;
    final AudioItem item;

    Podcast22037$17(Podcast22037 podcast_, AudioItem item_) {
        podcast = podcast_;
        item = item_;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast22037.resetTrackInfoState(podcast);
        // Unlike the metadata callback, the dialog is prepared here before the fields are filled.
        Podcast22037.prepareTrackInfoDialog(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoGenre = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoDescription = item.description;
        Podcast22037.updateTrackInfoDisplay(podcast);
        podcast.trackInfoAvailable = true;
        podcast.showDialog(2);
        Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
