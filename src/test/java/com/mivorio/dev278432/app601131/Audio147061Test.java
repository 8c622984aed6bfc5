/*
 * Drives Audio147061's playback through row taps, buttons, the options menu and the seek bar, each
 * followed by pump so the AudioService bound in the harness has taken the command before the
 * player and screen are checked. Since every source lasts 2000 ms, advancing the looper clock by
 * 2100 ms ends a track, which lets the repeat test see what each mode does next.
 */
package com.mivorio.dev278432.app601131;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio147061's playback jobs. */
public class Audio147061Test extends Audio147061Harness {
  private void tap(int row) throws Exception {
    row(row).performClick();
    pump();
  }

  private void click(int id) throws Exception {
    screen.findViewById(id).performClick();
    pump();
  }

  /**
   * Only VISIBLE counts; INVISIBLE and GONE both read false.
   */
  private boolean shown(int id) {
    return screen.findViewById(id).getVisibility() == View.VISIBLE;
  }

  @Test public void opensWithItsTracks() {
    assertEquals(5, list().getAdapter().getItemCount());
    assertEquals("Live sample stream", ((TextView) row(4).findViewById(R.id.title)).getText().toString());
    assertEquals("No track", text(R.id.track_title));
  }

  @Test public void tapPlaysTheTrack() throws Exception {
    tap(1);
    assertTrue(player.isPlaying());
    assertEquals("Sample track two", text(R.id.track_title));
    assertTrue(shown(R.id.pause));
    assertFalse(shown(R.id.play));
  }

  @Test public void pauseThenPlayResumes() throws Exception {
    tap(0);
    click(R.id.pause);
    assertTrue(player.isPaused());
    assertTrue(shown(R.id.play));
    click(R.id.play);
    assertTrue(player.isPlaying());
    assertEquals("Sample track one", text(R.id.track_title));
  }

  @Test public void stopFromTheMenu() throws Exception {
    tap(0);
    shadowOf(screen).clickMenuItem(R.id.stop);
    pump();
    assertTrue(player.isStopped());
    assertEquals("No track", text(R.id.track_title));
    assertTrue(shown(R.id.play));
  }

  @Test public void nextAndPrevious() throws Exception {
    tap(0);
    click(R.id.next);
    assertEquals("Sample track two", text(R.id.track_title));
    click(R.id.prev);
    assertEquals("Sample track one", text(R.id.track_title));
    assertTrue(player.isPlaying());
  }

  @Test public void seekBarSeeksThePlayer() throws Exception {
    tap(0);
    SeekBar bar = screen.findViewById(R.id.seekbar);
    // Calls the listener as if the user dragged to 1000 ms; fromUser is true, which is the case
    // the screen is expected to seek on.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1000, true);
    pump();
    // Allows 100 ms either way around 1000, so the check reads 900 to 1100 as a pass.
    assertEquals(1000, player.getCurrentPosition(), 100);
    assertEquals("0:01", text(R.id.time_current));
  }

  @Test public void repeatCyclesOffOneAll() throws Exception {
    tap(2);
    click(R.id.indicator_repeat);
    assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
    assertEquals(R.drawable.ic_repeat_one_black_24dp,
        shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    // 2100 ms passes the 2000 ms length, so the track ends; with repeat one the index stays at 2
    // and playback goes on.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    assertEquals(2, player.currentTrackIndex);
    assertTrue(player.isPlaying());
    click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
    // With repeat all, the end of row 2 moves on to row 3, the remote track.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    assertEquals("Remote sample track", text(R.id.track_title));
    click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
    assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
  }

  @Test public void shuffleTogglesAndKeepsTheTrack() throws Exception {
    tap(1);
    click(R.id.indicator_shuffle);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    // Turning shuffle on must not change the item that is playing.
    assertEquals("Sample track two", player.getCurrentItem().title);
    click(R.id.indicator_shuffle);
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
  }

  @Test public void listAndTrackSurviveRestart() throws Exception {
    tap(2);
    controller.recreate();
    // recreate builds a new activity, so the screen must be read from the controller again.
    screen = controller.get();
    pump();
    assertEquals(5, list().getAdapter().getItemCount());
    assertEquals("Sample track three", text(R.id.track_title));
    assertEquals(View.VISIBLE, row(2).findViewById(R.id.play_marker).getVisibility());
    assertTrue(shown(R.id.pause));
  }

  @Test public void failedPrepareShowsTheError() throws Exception {
    // The player's data source for row 3 fails with this IOException, and its message is expected
    // in the title in parentheses.
    ShadowMediaPlayer.addException(DataSource.toDataSource(track(3).uri), new IOException("not found"));
    tap(3);
    assertTrue(player.isStopped());
    assertEquals("Unable to play Remote sample track (not found)", text(R.id.track_title));
  }
}
