/*
 * Handles a failed asset file read for track info by removing dialog 3, refreshing the dialog and
 * view state, and showing dialog 2 with only the item's title and description, then logging an
 * analytics event.
 */
package com.mivorio.dev278432.app601131;

final class ErrorTrackInfoRunnable implements Runnable {
    private final Audio147107 activity;
    private final AudioItem item;

    ErrorTrackInfoRunnable(Audio147107 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio147107.hideTrackTitleBlink(activity);
        Audio147107.refreshTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        // Blanked so values from a previously shown track do not remain in the dialog.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio147107.refreshTrackInfoView(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
