/*
 * Passes TrackInfoFetcher results back to a Podcast22040 screen. A result goes with the stored
 * AudioItem to a Podcast22040 static helper, and an error can only store the returned HTML on the
 * screen.
 */
package com.mivorio.dev278432.app601131;

final class Podcast22040_TrackInfoResultListener
  implements TrackInfoFetcher.ResultListener
{
  Podcast22040_TrackInfoResultListener(Podcast22040 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void onResult(TrackInfo info)
  {
    Podcast22040.access$2700(this.podcast, this.item, info);
  }
  
  @Override
  public final void onError(String html, int responseCode)
  {
    // Only codes -3 and -1 record the html in lastBadHtml; every other code is ignored.
    switch (responseCode)
    {
    case -3: 
    case -1: 
      this.podcast.lastBadHtml = html;
      return;
    default: 
      return;
    }
  }
  
  final Podcast22040 podcast;
  final AudioItem item;
}
