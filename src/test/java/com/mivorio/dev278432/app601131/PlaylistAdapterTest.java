/*
 * Robolectric tests for the playlist list adapter and the Blinker helper. list() builds a two-item
 * playlist with item 0 current and paused, binds it through the adapter to a RecyclerView laid out
 * in a real activity, and the tests read the resulting rows. The test class serves as both
 * listeners and records each callback as a string in calls.
 */
package com.mivorio.dev278432.app601131;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Callback log in arrival order, for example "click 1" then "menu 1". JUnit makes a new instance
   * per test, so it starts empty each time.
   */
  private final List<String> calls = new ArrayList<>();

  public void onItemClick(int position) {
    calls.add("click " + position);
  }

  public void showContextMenu(ContextMenu menu, int position) {
    calls.add("menu " + position);
  }

  private RecyclerView list() {
    Playlist playlist = new Playlist.PlaylistExpander("id", "Audio147061/p").expand(
        new String[] {"a.ogg", "b.ogg"}, new String[] {"One", "Two"},
        new String[] {"First", ""}, new String[] {"asset", "asset"}).build();
    // These 90 seconds feed the row description, which shows them as "1:30" in the first test.
    playlist.getItem(0).durationSeconds = 90;
    playlist.setCurrentIndex(0);
    playlist.playerState = AudioService.PlayerState.Paused;
    Activity activity = Robolectric.setupActivity(Activity.class);
    RecyclerView recycler = new RecyclerView(activity);
    recycler.setLayoutManager(new LinearLayoutManager(activity));
    recycler.setAdapter(new PlaylistAdapter(activity, this, this, playlist, null, R.layout.audio_list_row_audio147061));
    activity.setContentView(recycler);
    // Measuring and laying out at 480x800 makes the RecyclerView create its child rows. Without
    // it, getChildAt(0) would return null.
    recycler.measure(0, 0);
    recycler.layout(0, 0, 480, 800);
    return recycler;
  }

  @Test
  public void rowShowsItemAndMarksTheCurrentOne() {
    RecyclerView recycler = list();
    View row = recycler.getChildAt(0);
    assertEquals("One", ((TextView) row.findViewById(R.id.title)).getText().toString());
    assertEquals("1:30 - First", ((TextView) row.findViewById(R.id.description)).getText().toString());
    ImageView marker = row.findViewById(R.id.play_marker);
    assertEquals(View.VISIBLE, marker.getVisibility());
    assertEquals(R.drawable.ic_pause_circle_outline_black_24dp, shadowOf(marker.getDrawable()).getCreatedFromResId());
    // Row 1 is not current, so its marker is hidden but still takes up its space.
    assertEquals(View.INVISIBLE, recycler.getChildAt(1).findViewById(R.id.play_marker).getVisibility());
  }

  @Test
  public void tapAndLongTapReachTheListeners() {
    View row = list().getChildAt(1);
    row.performClick();
    row.performLongClick();
    assertEquals(List.of("click 1", "menu 1"), calls);
  }

  @Test
  public void blinkerTicksUntilStopped() {
    int[] ticks = {0};
    Blinker blinker = new Blinker(() -> ticks[0]++);
    blinker.start();
    // The second start is deliberate: the count of 2 after one idle second pins down what a
    // repeated start does.
    blinker.start();
    ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
    assertEquals(2, ticks[0]);
    // After stop, another idle second must leave the count unchanged.
    blinker.stop();
    ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
    assertEquals(2, ticks[0]);
  }
}
