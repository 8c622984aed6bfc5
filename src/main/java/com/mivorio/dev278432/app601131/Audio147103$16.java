package com.mivorio.dev278432.app601131;

final class Audio147103$16 implements StreamMetadataFetcher.DownloadListener {
  final Audio147103 this$0;
  final AudioItem val$item;

  Audio147103$16(Audio147103 audio147103, AudioItem audioitem) {
    this.this$0 = audio147103;
    this.val$item = audioitem;
  }

  @Override
  public final void onMetadataReceived(StreamMetadata streammetadata) {
    this.this$0.processStreamMetadata(this.val$item, streammetadata);
  }

  @Override
  public final void onError(String html, int errorCode) {

    // Only error codes -3 and -1 store the returned html in lastBadHtml; any other code leaves the
    // previous value in place.
    if (errorCode != -3 && errorCode != -1) return;
    this.this$0.lastBadHtml = html;
  }
}
