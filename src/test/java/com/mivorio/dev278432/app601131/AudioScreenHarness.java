/*
 * Gives Audio147061Harness's inherited host (app, player, cache, host, pump, await, hits, missing)
 * a second screen of type A, built per test and torn down after it. Subclasses pass the screen
 * class, then call walk or playAndShowInfo with that screen's title word. Both methods drive the
 * screen only through clicks on its views and picks from its row context menus. They then check
 * the results on the player, the cache, RingtoneManager and ShadowDialog. Rows are located by
 * title in the adapter rather than by a fixed position, except for row 0 and row 3.
 */
package com.mivorio.dev278432.app601131;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.media.RingtoneManager;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio147061Harness's host (services, test web server, storage) for another Audio screen, opened
 * beside it, and the walk through that screen's jobs. Each screen lists two bundled tracks, a
 * remote file (row 2, served from stubs/www/<screen lowercase>/remote.ogg) and a live stream.
 */
public abstract class AudioScreenHarness<A extends MivorioActivity> extends Audio147061Harness {
  private final Class<A> type;
  private ActivityController<A> other;
  private FakeMediaProvider media;
  /**
   * The opened activity, left package-private so subclasses can reach the screen directly.
   */
  A s;

  AudioScreenHarness(Class<A> type) {
    this.type = type;
  }

  @Before public void openScreen() throws Exception {
    // Content resolver calls to the media authority go to this fake for the ringtone step;
    // closeScreen shuts it down.
    media = Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
    // Storage permission and the WRITE_SETTINGS app op are granted so that setting a ringtone is
    // not refused.
    shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
    shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
        Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    // setup runs create, start and resume, and visible attaches the views, so performClick and
    // view holders work.
    other = Robolectric.buildActivity(type).setup().visible();
    s = other.get();
    pump();
  }

  @After public void closeScreen() {
    // Steps the screen back down through its lifecycle in reverse order.
    other.pause().stop().destroy();
    media.shutdown();
  }

  private RecyclerView rows() {
    return s.findViewById(R.id.recycler);
  }

  private View rowAt(int i) {
    // The row must be bound to a view holder; otherwise this throws NullPointerException.
    return rows().findViewHolderForAdapterPosition(i).itemView;
  }

  private AudioItem itemAt(int i) {
    return (AudioItem) ((PlaylistAdapter) rows().getAdapter()).getItem(i);
  }

  private void click(int id) throws Exception {
    s.findViewById(id).performClick();
    pump();
  }

  private void pick(int row, String title) throws Exception {
    // Builds the row's real context menu and takes the last item whose title matches. A missing
    // title fails with that title as the message.
    ContextMenuBuilder menu = new ContextMenuBuilder(s);
    rowAt(row).createContextMenu(menu);
    MenuItem found = null;
    for (int i = 0; i < menu.size(); i++) if (title.equals(menu.getItem(i).getTitle().toString())) found = menu.getItem(i);
    assertNotNull(title, found);
    // The menu is never shown, so the selection goes straight to the activity's handler.
    s.onContextItemSelected(found);
    pump();
  }

  /** List, play, pause, next, repeat, shuffle, download and delete, ringtone, track info. */
  void walk(String word, String remotePath) throws Exception {
    // There are four rows, and row 3 must be the live stream.
    assertEquals(4, rows().getAdapter().getItemCount());
    assertEquals(word + " live stream", ((TextView) rowAt(3).findViewById(R.id.title)).getText().toString());
    rowAt(0).performClick();
    // The row click reaches the player asynchronously, so the test waits for playback rather than
    // asserting at once.
    await(player::isPlaying);
    assertEquals(word + " track one", player.getCurrentItem().title);
    click(R.id.pause);
    assertTrue(player.isPaused());
    click(R.id.play);
    assertTrue(player.isPlaying());
    click(R.id.next);
    assertEquals(word + " track two", player.getCurrentItem().title);
    // One click each sets repeat to ONE_TRACK and shuffle to SHUFFLE, and the current track must
    // stay track two.
    click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
    click(R.id.indicator_shuffle);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
    assertEquals(word + " track two", player.getCurrentItem().title);

    int remote = 0;
    while (!itemAt(remote).title.equals(word + " remote track")) remote++;
    // The item's uri is pointed at the test host before the download, and the lambdas below read
    // the same uri.
    String uri = itemAt(remote).uri = host + remotePath;
    pick(remote, "Download");
    await(() -> cache.isCached(uri));
    pick(remote, "Delete download");
    await(() -> !cache.isCached(uri));

    int first = 0;
    while (!itemAt(first).title.equals(word + " track one")) first++;
    pick(first, "Set as ringtone");
    await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

    // Every file-descriptor data source maps to the key "asset", so the bundled track's retriever
    // finds the artist added on the next line.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_ARTIST, "Sample Voice");
    pick(first, "Track info");
    // The wait is on the artist view, not just the dialog, because the tags may appear after the
    // dialog itself.
    await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
    Dialog info = ShadowDialog.getLatestDialog();
    assertEquals(word + " track one", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    assertEquals("Sample Voice", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
  }

  /** Picks "Track info" on the row and returns the info dialog once it shows. */
  private Dialog info(int row) throws Exception {
    // Dismissing and resetting first makes sure the dialog found by the wait comes from this pick,
    // not from an earlier call.
    if (ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss();
    ShadowDialog.reset();
    pick(row, "Track info");
    await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
        && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    return ShadowDialog.getLatestDialog();
  }

  /** The view's text, or "" while the dialog hides it. */
  private static String shown(Dialog info, int view) {
    TextView text = info.findViewById(view);
    return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
  }

  /**
   * A screen with only track info in its context menu: play and pause the first track, its tags
   * (tag key, shown in view), the live stream's 7.html figures, and when 7.html fails (-1) the
   * plain dialog, with the stream not asked again.
   */
  void playAndShowInfo(String word, int key, int view, String value) throws Exception {
    // Unlike walk, this waits for the adapter to hold four rows before checking them.
    await(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() == 4);
    assertEquals(word + " live stream", ((TextView) rowAt(3).findViewById(R.id.title)).getText().toString());
    rowAt(0).performClick();
    await(player::isPlaying);
    assertEquals(word + " track one", player.getCurrentItem().title);
    click(R.id.pause);
    assertTrue(player.isPaused());
    // After the pause, the play button must be visible again.
    assertEquals(View.VISIBLE, s.findViewById(R.id.play).getVisibility());

    DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), key, value);
    Dialog tags = info(0);
    assertEquals(word + " track one", shown(tags, R.id.title_text));
    assertEquals(value, shown(tags, view));

    // The stream's uri is pointed at the host's /stream.wav, so the first info shows the 7.html
    // figures, including a bitrate of 128.
    itemAt(3).uri = host + "/stream.wav";
    assertTrue(shown(info(3), R.id.shoutcast_text).contains(s.getString(R.string.metadata_bitrate, 128)));
    // Setting missing makes the host fail /7.html, so the second info hides the stream figures.
    missing = "/7.html";
    assertEquals("", shown(info(3), R.id.shoutcast_text));
    // hits is cleared first so the last check sees only requests made by the third info, which
    // must not ask for /7.html again.
    hits.clear();
    assertEquals(word + " live stream", shown(info(3), R.id.title_text));
    assertFalse(hits.contains("/7.html"));
  }
}
