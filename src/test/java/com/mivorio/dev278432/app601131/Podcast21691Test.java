/*
 * Runs the harness walk for Podcast21691 and its playlist manager on an 800dp-tall screen, with
 * its episode activity, the value 2 and the expected title "Garden Notes 2".
 */
package com.mivorio.dev278432.app601131;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class) @Config(qualifiers = "h800dp")
public class Podcast21691Test extends PodcastHarness<Podcast21691> {
  public Podcast21691Test() { super(Podcast21691.class, Podcast21691_PlaylistManager.class); }

  @Test public void listsItsFeedThenPlaysAndDownloadsAnEpisode() throws Exception {
    walk(Podcast21691_Episode.class, 2, "Garden Notes 2");
  }
}
