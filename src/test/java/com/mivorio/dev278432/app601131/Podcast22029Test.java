/*
 * Runs the harness walk for Podcast22029 and its playlist manager on an 800dp-tall screen, with
 * its episode activity, the value 2 and the expected title "Garden Hour 2".
 */
package com.mivorio.dev278432.app601131;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class) @Config(qualifiers = "h800dp")
public class Podcast22029Test extends PodcastHarness<Podcast22029> {
  public Podcast22029Test() { super(Podcast22029.class, Podcast22029_PlaylistManager.class); }

  @Test public void listsItsFeedThenPlaysAndDownloadsAnEpisode() throws Exception {
    walk(Podcast22029_Episode.class, 2, "Garden Hour 2");
  }
}
