/*
 * Checks through openPlayAndShowInfo that Podcast22046 lists three episodes with Window Box Chats
 * 3 on top, shows its track info, streams it, then downloads and plays the file.
 */
package com.mivorio.dev278432.app601131;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class) @Config(qualifiers = "h800dp")
public class Podcast22046Test extends PodcastHarness<Podcast22046> {
  public Podcast22046Test() { super(Podcast22046.class, Podcast22046_PlaylistManager.class); }

  @Test public void listsOpensPlaysDownloadsAndShowsTrackInfo() throws Exception {
    openPlayAndShowInfo(Podcast22046_Episode.class, 3, "Window Box Chats 3");
  }
}
