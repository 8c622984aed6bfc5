package com.mivorio.dev278432.app601131;

final class Audio147103$18 implements Runnable {
  final Audio147103 this$0;
  final AudioItem val$item;

  Audio147103$18(Audio147103 audio147103, AudioItem audioitem) {
    this.this$0 = audio147103;
    this.val$item = audioitem;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.showTrackInfoLayout();
    // This fallback shows only the item's title and description; the analytics label marks the
    // AssetFileDescriptor error path.
    this.this$0.prepareTrackInfoDialog();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.showTrackInfoControls();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
    Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
