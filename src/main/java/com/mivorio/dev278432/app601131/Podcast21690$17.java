package com.mivorio.dev278432.app601131;

final class Podcast21690$17 implements Runnable {
    final Podcast21690 this$0;
    final AudioItem val$item;

    Podcast21690$17(Podcast21690 podcast, AudioItem audioItem) {
        super();
        this.this$0 = podcast;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Podcast21690.access$4700(this.this$0);
        Podcast21690.access$4900(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Podcast21690.access$4500(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
