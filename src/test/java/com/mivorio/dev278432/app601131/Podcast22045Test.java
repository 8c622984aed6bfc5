/*
 * Checks through openPlayAndShowInfo that Podcast22045 lists three episodes with Harvest Stories 3
 * on top, shows its track info, streams it, then downloads and plays the file.
 */
package com.mivorio.dev278432.app601131;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class) @Config(qualifiers = "h800dp")
public class Podcast22045Test extends PodcastHarness<Podcast22045> {
  public Podcast22045Test() { super(Podcast22045.class, Podcast22045_PlaylistManager.class); }

  @Test public void listsOpensPlaysDownloadsAndShowsTrackInfo() throws Exception {
    openPlayAndShowInfo(Podcast22045_Episode.class, 3, "Harvest Stories 3");
  }
}
