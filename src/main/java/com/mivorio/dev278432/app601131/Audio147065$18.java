/*
 * Runnable that removes dialog 3 and shows track-info dialog 2 with only the captured item's title
 * and description, blanking artist, album, year and shoutcast. It prepares the dialog right after
 * the reset, before the fields are filled. It logs the Error (AssetFileDescriptor) analytics
 * label.
 */
package com.mivorio.dev278432.app601131;

final class Audio147065$18 implements Runnable {

    final Audio147065 owner;
    final AudioItem item;

    Audio147065$18(Audio147065 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio147065.resetTrackInfo(owner);
        Audio147065.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio147065.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        AnalyticsHelper.trackEasyEventWithCategory("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
