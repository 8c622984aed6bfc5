package com.mivorio.dev278432.app601131;

final class Radio170926$17 implements Runnable {
    final Radio170926 this$0;
    final AudioItem val$a;

    Radio170926$17(Radio170926 radio, AudioItem audioItem) {
        this.this$0 = radio;
        this.val$a = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio170926.resetTrackInfoState(this.this$0);
        Radio170926.prepareTrackInfoDialog(this.this$0);
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        Radio170926.updateTrackInfoDisplay(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEasyEventWithCategory("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
