/*
 * Runs the harness walk for Podcast22033 and its playlist manager on an 800dp-tall screen, with
 * its episode activity, the value 2 and the expected title "Harbour Notes 2".
 */
package com.mivorio.dev278432.app601131;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class) @Config(qualifiers = "h800dp")
public class Podcast22033Test extends PodcastHarness<Podcast22033> {
  public Podcast22033Test() { super(Podcast22033.class, Podcast22033_PlaylistManager.class); }

  @Test public void listsItsFeedThenPlaysAndDownloadsAnEpisode() throws Exception {
    walk(Podcast22033_Episode.class, 2, "Harbour Notes 2");
  }
}
