/*
 * Runs the harness openPlayAndShowInfo check for Podcast22030 and its playlist manager on an
 * 800dp-tall screen, with its episode activity, the value 3 and the title "Workshop Notes 3".
 */
package com.mivorio.dev278432.app601131;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class) @Config(qualifiers = "h800dp")
public class Podcast22030Test extends PodcastHarness<Podcast22030> {
  public Podcast22030Test() { super(Podcast22030.class, Podcast22030_PlaylistManager.class); }

  @Test public void listsOpensPlaysDownloadsAndShowsTrackInfo() throws Exception {
    openPlayAndShowInfo(Podcast22030_Episode.class, 3, "Workshop Notes 3");
  }
}
