/*
 * Runs the harness openPlayAndShowInfo check for Podcast22031 and its playlist manager on an
 * 800dp-tall screen, with its episode activity, the value 3 and the title "Library Hour 3".
 */
package com.mivorio.dev278432.app601131;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class) @Config(qualifiers = "h800dp")
public class Podcast22031Test extends PodcastHarness<Podcast22031> {
  public Podcast22031Test() { super(Podcast22031.class, Podcast22031_PlaylistManager.class); }

  @Test public void listsOpensPlaysDownloadsAndShowsTrackInfo() throws Exception {
    openPlayAndShowInfo(Podcast22031_Episode.class, 3, "Library Hour 3");
  }
}
