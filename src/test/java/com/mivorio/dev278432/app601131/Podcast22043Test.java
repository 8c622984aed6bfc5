/*
 * Checks through the harness's walk that Podcast22043 lists two episodes with Mountain Letters 2
 * on top, then plays it, caches it and opens the preferences.
 */
package com.mivorio.dev278432.app601131;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class) @Config(qualifiers = "h800dp")
public class Podcast22043Test extends PodcastHarness<Podcast22043> {
  public Podcast22043Test() { super(Podcast22043.class, Podcast22043_PlaylistManager.class); }

  @Test public void listsItsFeedThenPlaysAndDownloadsAnEpisode() throws Exception {
    walk(Podcast22043_Episode.class, 2, "Mountain Letters 2");
  }
}
