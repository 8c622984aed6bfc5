/*
 * Runs the harness walk for Podcast22039 and its playlist manager on an 800dp-tall screen, with
 * its episode activity, the value 2 and the expected title "Bike Repair Chat 2".
 */
package com.mivorio.dev278432.app601131;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class) @Config(qualifiers = "h800dp")
public class Podcast22039Test extends PodcastHarness<Podcast22039> {
  public Podcast22039Test() { super(Podcast22039.class, Podcast22039_PlaylistManager.class); }

  @Test public void listsItsFeedThenPlaysAndDownloadsAnEpisode() throws Exception {
    walk(Podcast22039_Episode.class, 2, "Bike Repair Chat 2");
  }
}
