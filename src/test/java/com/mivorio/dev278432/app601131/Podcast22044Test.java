/*
 * Checks through the harness's walk that Podcast22044 lists two episodes with Lighthouse Log 2 on
 * top, then plays it, caches it and opens the preferences.
 */
package com.mivorio.dev278432.app601131;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class) @Config(qualifiers = "h800dp")
public class Podcast22044Test extends PodcastHarness<Podcast22044> {
  public Podcast22044Test() { super(Podcast22044.class, Podcast22044_PlaylistManager.class); }

  @Test public void listsItsFeedThenPlaysAndDownloadsAnEpisode() throws Exception {
    walk(Podcast22044_Episode.class, 2, "Lighthouse Log 2");
  }
}
