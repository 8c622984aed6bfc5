/*
 * Runs the harness walk for Podcast22034 and its playlist manager on an 800dp-tall screen, with
 * its episode activity, the value 2 and the expected title "Harbour Watch 2".
 */
package com.mivorio.dev278432.app601131;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class) @Config(qualifiers = "h800dp")
public class Podcast22034Test extends PodcastHarness<Podcast22034> {
  public Podcast22034Test() { super(Podcast22034.class, Podcast22034_PlaylistManager.class); }

  @Test public void listsItsFeedThenPlaysAndDownloadsAnEpisode() throws Exception {
    walk(Podcast22034_Episode.class, 2, "Harbour Watch 2");
  }
}
