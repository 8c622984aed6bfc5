/*
 * Runs the harness walk for Podcast21690 and its playlist manager on an 800dp-tall screen, with
 * its episode activity, the value 2 and the expected title "Kitchen Table 2".
 */
package com.mivorio.dev278432.app601131;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class) @Config(qualifiers = "h800dp")
public class Podcast21690Test extends PodcastHarness<Podcast21690> {
  public Podcast21690Test() { super(Podcast21690.class, Podcast21690_PlaylistManager.class); }

  @Test public void listsItsFeedThenPlaysAndDownloadsAnEpisode() throws Exception {
    walk(Podcast21690_Episode.class, 2, "Kitchen Table 2");
  }
}
