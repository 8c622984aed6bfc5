package com.mivorio.dev278432.app601131;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class) @Config(qualifiers = "h800dp")
public class Podcast21675Test extends PodcastHarness<Podcast21675> {
  public Podcast21675Test() { super(Podcast21675.class, Podcast21675_PlaylistManager.class); }

  @Test public void listsItsFeedThenPlaysAndDownloadsAnEpisode() throws Exception {
    walk(Podcast21675_Episode.class, 2, "Kitchen Notes 2");
  }
}
