/*
 * Tests the Podcast21687 screen in two ways: the shared harness walk, and a cancel delivered to
 * its playlist manager before that manager handles the expand intent queued by the refresh menu
 * item.
 */
package com.mivorio.dev278432.app601131;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class) @Config(qualifiers = "h800dp")
public class Podcast21687Test extends PodcastHarness<Podcast21687> {
  public Podcast21687Test() { super(Podcast21687.class, Podcast21687_PlaylistManager.class); }

  @Test public void listsItsFeedThenPlaysAndDownloadsAnEpisode() throws Exception {
    walk(Podcast21687_Episode.class, 2, "Trail Stories 2");
  }

  /** A cancel that reaches the manager before it expands the screen's refresh leaves the refresh cancelled. */
  @Test public void cancelBeforeRefreshEndsCancelled() throws Exception {
    await(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() == 2);
    assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
    // The menu click only queues the service start. Taking the intent here lets the test run the
    // manager by hand and send the cancel first.
    Intent expand = app.getNextStartedService();
    Podcast21687_PlaylistManager m = Robolectric.buildIntentService(Podcast21687_PlaylistManager.class, expand).create().get();
    m.onStartCommand(new Intent(Podcast21687_PlaylistManager.ACTION_CANCEL), 0, 1);
    // The expand runs on the test thread after the cancel, so the stored status must read
    // CANCELLED_EXPANDING.
    m.onHandleIntent(expand);
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast21687_PlaylistManager.readStatus(list));
  }
}
