/*
 * Runnable for a Podcast22040 screen that shows track info using only the AudioItem's title and
 * description. Artist, album, year and shoutcast are left blank, one dialog is closed, another is
 * shown, and the event is logged under the "Error (AssetFileDescriptor)" label.
 */
package com.mivorio.dev278432.app601131;

final class Podcast22040_AssetErrorRunnable
  implements Runnable
{
  Podcast22040_AssetErrorRunnable(Podcast22040 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    
    Podcast22040.access$4700(this.podcast);
    
    Podcast22040.access$4900(this.podcast);
    this.podcast.trackInfoTitle = this.item.title;
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    Podcast22040.access$4500(this.podcast);
    // The flag is set before showDialog, so it is already true when the dialog appears.
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
    
    Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
  }
  
  final Podcast22040 podcast;
  final AudioItem item;
}
