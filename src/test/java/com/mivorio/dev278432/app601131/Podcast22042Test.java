/*
 * Checks Podcast22042's list through the shared walk. It then downloads the first episode from the
 * episode screen's menu and deletes it again from the same menu.
 */
package com.mivorio.dev278432.app601131;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class) @Config(qualifiers = "h800dp")
public class Podcast22042Test extends PodcastHarness<Podcast22042> {
  public Podcast22042Test() { super(Podcast22042.class, Podcast22042_PlaylistManager.class); }

  @Test public void listsItsFeedThenPlaysAndDownloadsAnEpisode() throws Exception {
    walk(Podcast22042_Episode.class, 2, "Bridge Diaries 2");
  }

  @Test public void aDownloadedEpisodeIsDeletedFromTheMenu() throws Exception {
    // The feed holds two episodes, and the test waits until both rows are bound before clicking
    // row 0.
    await(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() == 2);
    rows().findViewHolderForAdapterPosition(0).itemView.performClick();
    Activity episode = show(Robolectric.buildActivity(Podcast22042_Episode.class, app.getNextStartedActivity()));
    assertTrue(shadowOf(episode).clickMenuItem(R.id.download));
    await(() -> cache.isCached("http://127.0.0.1:8000/podcast22042/episode2.ogg"));
    // Once the file is cached, the toolbar menu shows the delete item.
    assertTrue(((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete).isVisible());
    assertTrue(shadowOf(episode).clickMenuItem(R.id.delete));
    // Passes only after the cache no longer reports the URL.
    await(() -> !cache.isCached("http://127.0.0.1:8000/podcast22042/episode2.ogg"));
  }
}
