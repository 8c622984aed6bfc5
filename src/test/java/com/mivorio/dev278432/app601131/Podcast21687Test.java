package com.mivorio.dev278432.app601131;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class) @Config(qualifiers = "h800dp")
public class Podcast21687Test extends PodcastHarness<Podcast21687> {
  public Podcast21687Test() { super(Podcast21687.class, Podcast21687_PlaylistManager.class); }

  @Test public void listsItsFeedThenPlaysAndDownloadsAnEpisode() throws Exception {
    walk(Podcast21687_Episode.class, 2, "Trail Stories 2");
  }
}
