/*
 * Drives Podcast22041's list and episode screens through PodcastHarness, which serves the feed and
 * audio from a local HTTP server acting as proxy and pumps started services inside await. Each
 * test starts from a list of three episodes. play opens a row's episode screen and presses play,
 * and playMode stores the play preference beforehand. The tests cover row contents, streaming,
 * download-then-play, a failed download with the server down, and a download that ends while
 * another episode plays.
 */
package com.mivorio.dev278432.app601131;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The podcast screens from the launcher's row on; the feed host is a server on this machine (stubs/www/podcast22041). */
@RunWith(RobolectricTestRunner.class) @Config(qualifiers = "h800dp")
public class Podcast22041Test extends PodcastHarness<Podcast22041> {
  /**
   * The episode screen last opened, set by play and also directly by the last test.
   */
  private Podcast22041_Episode episode;

  public Podcast22041Test() { super(Podcast22041.class, Podcast22041_PlaylistManager.class); }

  @Before public void listed() throws Exception {
    // Runs before each test: await pumps the looper and started services until the adapter holds
    // three rows, and fails after 3000 rounds.
    await(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() == 3);
  }

  private String text(android.app.Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

  /** Taps the row, opens the episode screen it starts and presses play. */
  private void play(int row) throws InterruptedException {
    rows().findViewHolderForAdapterPosition(row).itemView.performClick();
    episode = show(Robolectric.buildActivity(Podcast22041_Episode.class, app.getNextStartedActivity()));
    await(() -> true);
    episode.findViewById(R.id.play).performClick();
  }

  private void playMode(String mode) {
    // commit writes synchronously, so the screen sees the mode when play is pressed.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("DEFAULT_PLAY_MODE", mode).commit();
  }

  @Test public void listsTheFeedsEpisodesWithTitlesAndDates() {
    RecyclerView.ViewHolder row = rows().findViewHolderForAdapterPosition(0);
    // Row 0 holds the newest episode, Episode 3.
    assertEquals("Episode 3", ((TextView) row.itemView.findViewById(R.id.title)).getText().toString());
    assertFalse(((TextView) row.itemView.findViewById(R.id.date)).getText().toString().isEmpty());
  }

  @Test public void episodeShowsItsDescriptionAndPlayStreamsIt() throws Exception {
    // Row 1 is Episode 2, counting down from Episode 3 at the top.
    play(1);
    assertEquals("Episode 2", text(episode, R.id.title_text));
    assertTrue(text(episode, R.id.description_text).contains("Sample episode 2"));
    await(() -> audio.isPlaying());
    assertTrue(audio.isStreaming());
    assertEquals("Episode 2", audio.getCurrentItem().title);
  }

  @Test public void downloadAndPlayDownloadsThenPlaysTheFile() throws Exception {
    playMode("DOWNLOAD_AND_PLAY");
    play(2);
    await(() -> audio.isPlaying());
    assertTrue(audio.isPlayingCachedFile());
    assertTrue(cache.isCached(audio.getCurrentItem().uri));
  }

  @Test public void hostDownShowsTheDownloadError() throws Exception {
    playMode("DOWNLOAD_AND_PLAY");
    // The proxy still points at this stopped server, so the download's connection fails.
    server.stop(0);
    play(0);
    await(() -> text(episode, R.id.status_text).startsWith("Error"));
    assertFalse(audio.isPlaying());
  }

  @Test public void aDownloadEndingWhileAnotherEpisodePlaysKeepsItsResumePosition() throws Exception {
    play(0);
    await(() -> audio.isPlaying());
    // 1500 ms lies inside the 2000 ms that every media source reports in the harness.
    audio.seekTo(1500);
    rows().findViewHolderForAdapterPosition(1).itemView.performClick();
    episode = show(Robolectric.buildActivity(Podcast22041_Episode.class, app.getNextStartedActivity()));
    assertTrue(shadowOf(episode).clickMenuItem(R.id.download));
    await(() -> cache.isCached("http://127.0.0.1:8000/podcast22041/episode2.wav"));
    // Episode 2's stored progress stays 0 rather than taking the 1500 ms of the episode that is
    // playing.
    assertEquals(0, cache.getProgress("http://127.0.0.1:8000/podcast22041/episode2.wav"));
  }
}
