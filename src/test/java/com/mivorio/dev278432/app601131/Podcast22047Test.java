/*
 * Checks through openPlayAndShowInfo that Podcast22047 lists three episodes with Lantern Tales 3
 * on top, shows its track info, streams it, then downloads and plays the file.
 */
package com.mivorio.dev278432.app601131;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class) @Config(qualifiers = "h800dp")
public class Podcast22047Test extends PodcastHarness<Podcast22047> {
  public Podcast22047Test() { super(Podcast22047.class, Podcast22047_PlaylistManager.class); }

  @Test public void listsOpensPlaysDownloadsAndShowsTrackInfo() throws Exception {
    openPlayAndShowInfo(Podcast22047_Episode.class, 3, "Lantern Tales 3");
  }
}
