package com.mivorio.dev278432.app601131;

final class TrackInfoErrorRunnable implements Runnable {

    final AudioItem item;
    final Audio147079 owner;

    TrackInfoErrorRunnable(final Audio147079 owner, final AudioItem item) {

        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        owner.stopBlinking();

        owner.startRefreshSpinner();
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;

        owner.refreshList();

        owner.trackInfoShowing = true;
        owner.showDialog(2);

        AnalyticsHelper.trackEasyEventWithCategory("Audio",
            "Show Track Info", "Error (AssetFileDescriptor)");

    }
}
