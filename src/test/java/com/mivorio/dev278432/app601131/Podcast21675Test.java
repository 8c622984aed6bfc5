/*
 * Tests the Podcast21675 screen in two ways: the shared harness walk, and a refresh made while
 * episode row 1 is playing, after which the new playlist must keep that episode current.
 */
package com.mivorio.dev278432.app601131;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class) @Config(qualifiers = "h800dp")
public class Podcast21675Test extends PodcastHarness<Podcast21675> {
  public Podcast21675Test() { super(Podcast21675.class, Podcast21675_PlaylistManager.class); }

  @Test public void listsItsFeedThenPlaysAndDownloadsAnEpisode() throws Exception {
    walk(Podcast21675_Episode.class, 2, "Kitchen Notes 2");
  }

  @Test public void aRefreshKeepsThePlayingEpisodeCurrent() throws Exception {
    await(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() == 2);
    rows().findViewHolderForAdapterPosition(1).itemView.performClick();
    show(Robolectric.buildActivity(Podcast21675_Episode.class, app.getNextStartedActivity())).findViewById(R.id.play).performClick();
    await(() -> audio.isPlaying());
    Playlist played = audio.getPlaylist();
    assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
    // Reference inequality marks the refresh as done: the audio side must hold a new Playlist
    // object, and its current index must still be 1, the row tapped above.
    await(() -> audio.getPlaylist() != played);
    assertEquals(1, audio.getPlaylist().getCurrentIndex());
  }
}
