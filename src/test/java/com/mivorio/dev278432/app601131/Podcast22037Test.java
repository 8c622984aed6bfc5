/*
 * Runs the harness openPlayAndShowInfo check for Podcast22037 and its playlist manager on an
 * 800dp-tall screen, with its episode activity, the value 3 and the title "Bakery Talk 3".
 */
package com.mivorio.dev278432.app601131;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class) @Config(qualifiers = "h800dp")
public class Podcast22037Test extends PodcastHarness<Podcast22037> {
  public Podcast22037Test() { super(Podcast22037.class, Podcast22037_PlaylistManager.class); }

  @Test public void listsOpensPlaysDownloadsAndShowsTrackInfo() throws Exception {
    openPlayAndShowInfo(Podcast22037_Episode.class, 3, "Bakery Talk 3");
  }
}
