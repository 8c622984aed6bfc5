/*
 * Relays metadata fetch results for one AudioItem back to its Audio147103 owner.
 */
package com.mivorio.dev278432.app601131;

final class Audio147103$16 implements StreamMetadataFetcher.DownloadListener {
  final Audio147103 owner;
  final AudioItem item;

  Audio147103$16(Audio147103 audio147103, AudioItem audioitem) {
    this.owner = audio147103;
    this.item = audioitem;
  }

  @Override
  public final void onMetadataReceived(StreamMetadata streammetadata) {
    this.owner.processStreamMetadata(this.item, streammetadata);
  }

  @Override
  public final void onError(String html, int errorCode) {

    // Only codes -3 and -1 store the HTML; any other code leaves lastBadHtml unchanged.
    if (errorCode != -3 && errorCode != -1) return;
    this.owner.lastBadHtml = html;
  }
}
