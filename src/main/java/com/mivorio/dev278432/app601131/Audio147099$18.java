/*
 * Runnable that shows the track info dialog with only the item's title and description, leaves
 * artist, album and year blank, and logs the AssetFileDescriptor error case.
 */
package com.mivorio.dev278432.app601131;

final class Audio147099$18 implements Runnable
{
    final Audio147099 activity;
    final AudioItem item;
    
    Audio147099$18(final Audio147099 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio147099.resetTrackInfoState(this.activity);
        // Unlike the metadata callback, the dialog is prepared before the fields are filled; the
        // display is then refreshed from the blanked values.
        Audio147099.prepareTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio147099.updateTrackInfoDisplay(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
