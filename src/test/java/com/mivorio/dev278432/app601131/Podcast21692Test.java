/*
 * Runs the harness walk for Podcast21692 and its playlist manager on an 800dp-tall screen, with
 * its episode activity, the value 2 and the expected title "Night Walks 2".
 */
package com.mivorio.dev278432.app601131;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class) @Config(qualifiers = "h800dp")
public class Podcast21692Test extends PodcastHarness<Podcast21692> {
  public Podcast21692Test() { super(Podcast21692.class, Podcast21692_PlaylistManager.class); }

  @Test public void listsItsFeedThenPlaysAndDownloadsAnEpisode() throws Exception {
    walk(Podcast21692_Episode.class, 2, "Night Walks 2");
  }
}
