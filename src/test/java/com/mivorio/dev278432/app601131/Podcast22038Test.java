/*
 * Runs the harness walk for Podcast22038 and its playlist manager on an 800dp-tall screen, with
 * its episode activity, the value 2 and the expected title "Bird Song Hour 2".
 */
package com.mivorio.dev278432.app601131;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class) @Config(qualifiers = "h800dp")
public class Podcast22038Test extends PodcastHarness<Podcast22038> {
  public Podcast22038Test() { super(Podcast22038.class, Podcast22038_PlaylistManager.class); }

  @Test public void listsItsFeedThenPlaysAndDownloadsAnEpisode() throws Exception {
    walk(Podcast22038_Episode.class, 2, "Bird Song Hour 2");
  }
}
