/*
 * Runs the harness walk for Podcast22036 and its playlist manager on an 800dp-tall screen, with
 * its episode activity, the value 2 and the expected title "Moonrise Notes 2".
 */
package com.mivorio.dev278432.app601131;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class) @Config(qualifiers = "h800dp")
public class Podcast22036Test extends PodcastHarness<Podcast22036> {
  public Podcast22036Test() { super(Podcast22036.class, Podcast22036_PlaylistManager.class); }

  @Test public void listsItsFeedThenPlaysAndDownloadsAnEpisode() throws Exception {
    walk(Podcast22036_Episode.class, 2, "Moonrise Notes 2");
  }
}
