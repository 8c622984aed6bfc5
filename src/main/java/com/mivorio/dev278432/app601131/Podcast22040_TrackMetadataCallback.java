/*
 * Fills the Podcast22040 track-info fields from the AudioItem's title and description and, when
 * present, the loaded metadata's artist, album and year. It then shows the track-info dialog and
 * logs the event under the "MediaMetadata" label.
 */
package com.mivorio.dev278432.app601131;

final class Podcast22040_TrackMetadataCallback
  implements MetadataCallback
{
  Podcast22040_TrackMetadataCallback(Podcast22040 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    this.podcast.removeDialog(3);
    Podcast22040.access$4700(this.podcast);
    this.podcast.trackInfoTitle = this.item.title;
    // When metadata is null the three fields are set to empty strings rather than left unchanged,
    // so values from an earlier track do not carry over.
    if (metadata != null)
    {
      this.podcast.trackInfoArtist = metadata.artist;
      this.podcast.trackInfoAlbum = metadata.album;
      this.podcast.trackInfoYear = metadata.year;
    }
    else
    {
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
    }
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    Podcast22040.access$4500(this.podcast);
    this.podcast.showingTrackInfo = true;
    Podcast22040.access$4900(this.podcast);
    this.podcast.showDialog(2);
    
    Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "MediaMetadata");
  }
  
  final Podcast22040 podcast;
  final AudioItem item;
}
