/*
 * Runs the harness walk for Podcast22040 and its playlist manager on an 800dp-tall screen, with
 * its episode activity, the value 2 and the expected title "Star Gazing Notes 2".
 */
package com.mivorio.dev278432.app601131;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class) @Config(qualifiers = "h800dp")
public class Podcast22040Test extends PodcastHarness<Podcast22040> {
  public Podcast22040Test() { super(Podcast22040.class, Podcast22040_PlaylistManager.class); }

  @Test public void listsItsFeedThenPlaysAndDownloadsAnEpisode() throws Exception {
    walk(Podcast22040_Episode.class, 2, "Star Gazing Notes 2");
  }
}
