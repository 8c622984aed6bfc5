/*
 * Runs the harness walk for Podcast21674 and its playlist manager on an 800dp-tall screen, with
 * its episode activity, the value 2 and the expected title "Garden Talk 2".
 */
package com.mivorio.dev278432.app601131;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class) @Config(qualifiers = "h800dp")
public class Podcast21674Test extends PodcastHarness<Podcast21674> {
  public Podcast21674Test() { super(Podcast21674.class, Podcast21674_PlaylistManager.class); }

  @Test public void listsItsFeedThenPlaysAndDownloadsAnEpisode() throws Exception {
    walk(Podcast21674_Episode.class, 2, "Garden Talk 2");
  }
}
