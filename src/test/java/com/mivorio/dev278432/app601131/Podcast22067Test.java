/*
 * Checks through the harness's walk that Podcast22067 lists two episodes with Orchard Radio 2 on
 * top, then plays it, caches it and opens the preferences.
 */
package com.mivorio.dev278432.app601131;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class) @Config(qualifiers = "h800dp")
public class Podcast22067Test extends PodcastHarness<Podcast22067> {
  public Podcast22067Test() { super(Podcast22067.class, Podcast22067_PlaylistManager.class); }

  @Test public void listsItsFeedThenPlaysAndDownloadsAnEpisode() throws Exception {
    walk(Podcast22067_Episode.class, 2, "Orchard Radio 2");
  }
}
