package com.mivorio.dev278432.app601131;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class) @Config(qualifiers = "h800dp")
public class Podcast22042Test extends PodcastHarness<Podcast22042> {
  public Podcast22042Test() { super(Podcast22042.class, Podcast22042_PlaylistManager.class); }

  @Test public void listsItsFeedThenPlaysAndDownloadsAnEpisode() throws Exception {
    walk(Podcast22042_Episode.class, 2, "Bridge Diaries 2");
  }
}
