/*
 * Runnable that shows dialog 2 for one AudioItem with only its title and description, leaving
 * artist, album, year and shoutcast blank.
 */
package com.mivorio.dev278432.app601131;

final class Audio147103$18 implements Runnable {
  final Audio147103 owner;
  final AudioItem item;

  Audio147103$18(Audio147103 audio147103, AudioItem audioitem) {
    this.owner = audio147103;
    this.item = audioitem;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    this.owner.showTrackInfoLayout();
    this.owner.prepareTrackInfoDialog();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.showTrackInfoControls();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
    // This event is logged under the label "Error (AssetFileDescriptor)", so analytics can tell it
    // apart from the metadata path.
    Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
