package com.mivorio.dev278432.app601131;

final class Audio147065$18 implements Runnable {

    final Audio147065 this$0;
    final AudioItem val$item;

    Audio147065$18(Audio147065 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run() {
        // This path shows only the item's title and description. Every other field is set to an
        // empty string.
        this$0.removeDialog(3);
        Audio147065.resetTrackInfo(this$0);
        Audio147065.prepareTrackInfoDialog(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio147065.updateTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        // The event label tells this fallback apart from the MediaMetadata path.
        AnalyticsHelper.trackEasyEventWithCategory("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
