/*
 * Drives the download, system-sound and share entries of Audio147061's context menu, with a media
 * provider registered and storage permission granted. Download tests point row 3 at the harness's
 * local host and wait on the row's status text or on AudioCacheService's state. A /slow/ path
 * together with release lets a test see the Downloading state before the file completes.
 */
package com.mivorio.dev278432.app601131;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.widget.TextView;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowToast;

/** Audio147061's context menu: downloads of the remote track (row 3), system sounds, share. */
public class Audio147061MenuTest extends Audio147061Harness {
  private FakeMediaProvider media;

  /** The media store, and what the user grants: storage. */
  @Before public void grant() {
    // Registered under the media authority, so content queries on media uris in these tests reach
    // it.
    media = Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
    shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
  }

  @After public void shutdown() {
    media.shutdown();
  }

  /** Points the remote track at path on the test host. */
  private String remote(String path) {
    // Assigns and returns the uri in one step, changing the adapter's item in place so later menu
    // actions on row 3 use it.
    return track(3).uri = host + path;
  }

  private String status() {
    return ((TextView) row(3).findViewById(R.id.status)).getText().toString();
  }

  @Test public void downloadShowsProgressThenCachedAndPlaysTheFile() throws Exception {
    String uri = remote("/slow/audio/remote_track.wav");
    choose(3, "Download");
    await(() -> status().equals("Downloading"));
    // The held second half keeps the status at Downloading until this count-down lets the body
    // finish.
    release.countDown();
    await(() -> status().equals("Downloaded"));
    assertTrue(new File(cache.getFilePath(uri)).exists());
    row(3).performClick();
    await(player::isPlaying);
    assertTrue(player.isPlayingCachedFile());
  }

  @Test public void downloadAndPlayPlaysTheCachedFile() throws Exception {
    remote("/audio/remote_track.wav");
    choose(3, "Download and play");
    await(player::isPlaying);
    assertEquals("Remote sample track", player.getCurrentItem().title);
    assertTrue(player.isPlayingCachedFile());
  }

  @Test public void cancelStopsTheDownload() throws Exception {
    String uri = remote("/slow/audio/remote_track.wav");
    choose(3, "Download");
    await(() -> status().equals("Downloading"));
    choose(3, "Cancel download");
    // Waits on the service's state, then expects the row's status text to be empty and nothing
    // cached.
    await(() -> cache.getStatus(uri) == CacheItem.CacheState.CANCELLED);
    assertEquals("", status());
    assertFalse(cache.isCached(uri));
  }

  @Test public void deleteRemovesTheCachedFile() throws Exception {
    String uri = remote("/audio/remote_track.wav");
    choose(3, "Download");
    await(() -> cache.isCached(uri));
    File file = new File(cache.getFilePath(uri));
    choose(3, "Delete download");
    await(() -> !file.exists() && !cache.isCached(uri));
    // A new download after the delete must go through the menu without throwing; nothing more is
    // asserted.
    choose(3, "Download");
  }

  @Test public void hostDownShowsTheError() throws Exception {
    // Binds a socket and closes it to learn a port with nothing listening, so the download's
    // connection is refused.
    ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    socket.close();
    track(3).uri = "http://127.0.0.1:" + socket.getLocalPort() + "/audio/remote_track.wav";
    choose(3, "Download");
    await(() -> "Connection refused".equals(ShadowToast.getTextOfLatestToast()));
  }

  /** Each entry makes the track that system default: ringtone, notification and alarm sound. */
  @Test public void setsEachSystemSound() throws Exception {
    String[] entries = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
    int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    // Rows 0 to 2 are paired with the three entries and sound types by index.
    for (int k = 0; k < 3; k++) {
      int type = types[k];
      choose(k, entries[k]);
      // The default uri is read until it is non-null, while await delivers any service start the
      // entry made.
      await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
      // The default uri must lead to a row whose title column equals the track's title.
      try (Cursor c = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type),
          new String[] {"title"}, null, null, null)) {
        assertTrue(c.moveToFirst());
        assertEquals(track(k).title, c.getString(0));
      }
    }
  }

  @Test public void liveStreamIsRefused() throws Exception {
    choose(4, "Set as alarm sound");
    assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());
    // choose's pump would have delivered any start, so SetRingtoneService missing from started
    // means it was never started.
    assertFalse(started.contains(SetRingtoneService.class.getName()));
  }

  @Test public void shareStartsAChooserWithTheTrack() throws Exception {
    choose(3, "Share");
    Intent chooser = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("Listening to Remote sample track " + track(3).uri, send.getStringExtra(Intent.EXTRA_TEXT));
  }
}
