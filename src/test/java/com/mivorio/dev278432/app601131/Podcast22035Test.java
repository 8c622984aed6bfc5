/*
 * Runs the harness walk for Podcast22035 and its playlist manager on an 800dp-tall screen, with
 * its episode activity, the value 2 and the expected title "Hill Path Stories 2".
 */
package com.mivorio.dev278432.app601131;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class) @Config(qualifiers = "h800dp")
public class Podcast22035Test extends PodcastHarness<Podcast22035> {
  public Podcast22035Test() { super(Podcast22035.class, Podcast22035_PlaylistManager.class); }

  @Test public void listsItsFeedThenPlaysAndDownloadsAnEpisode() throws Exception {
    walk(Podcast22035_Episode.class, 2, "Hill Path Stories 2");
  }
}
