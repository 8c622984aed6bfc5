/*
 * Runs the harness walk for Podcast21688 and its playlist manager on an 800dp-tall screen, with
 * its episode activity, the value 2 and the expected title "River Walks 2".
 */
package com.mivorio.dev278432.app601131;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class) @Config(qualifiers = "h800dp")
public class Podcast21688Test extends PodcastHarness<Podcast21688> {
  public Podcast21688Test() { super(Podcast21688.class, Podcast21688_PlaylistManager.class); }

  @Test public void listsItsFeedThenPlaysAndDownloadsAnEpisode() throws Exception {
    walk(Podcast21688_Episode.class, 2, "River Walks 2");
  }
}
