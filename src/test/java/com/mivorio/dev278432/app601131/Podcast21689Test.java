/*
 * Runs the harness walk for Podcast21689 and its playlist manager on an 800dp-tall screen, with
 * its episode activity, the value 2 and the expected title "Night Sky Notes 2".
 */
package com.mivorio.dev278432.app601131;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class) @Config(qualifiers = "h800dp")
public class Podcast21689Test extends PodcastHarness<Podcast21689> {
  public Podcast21689Test() { super(Podcast21689.class, Podcast21689_PlaylistManager.class); }

  @Test public void listsItsFeedThenPlaysAndDownloadsAnEpisode() throws Exception {
    walk(Podcast21689_Episode.class, 2, "Night Sky Notes 2");
  }
}
