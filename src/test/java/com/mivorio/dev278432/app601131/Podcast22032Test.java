/*
 * Runs the harness walk for Podcast22032 and its playlist manager on an 800dp-tall screen, with
 * its episode activity, the value 2 and the expected title "Morning Walk 2".
 */
package com.mivorio.dev278432.app601131;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class) @Config(qualifiers = "h800dp")
public class Podcast22032Test extends PodcastHarness<Podcast22032> {
  public Podcast22032Test() { super(Podcast22032.class, Podcast22032_PlaylistManager.class); }

  @Test public void listsItsFeedThenPlaysAndDownloadsAnEpisode() throws Exception {
    walk(Podcast22032_Episode.class, 2, "Morning Walk 2");
  }
}
