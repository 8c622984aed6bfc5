/*
 * Runs SetRingtoneService's handler directly against a fake media provider and records, through a
 * local broadcast receiver, which of its RINGTONE_SET and ERROR actions it sends. One test sets
 * each ringtone type from a bundled track. It then checks that the system default for that type
 * points at a media entry flagged for the type, titled from the AudioItem and holding the track's
 * bytes. The other test gives a missing track and expects only an error.
 */
package com.mivorio.dev278432.app601131;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.FakeMediaProvider;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
  /**
   * Prefix shared by the service's extra keys and its broadcast actions.
   */
  static final String P = "com.mivorio.dev278432.app601131.SetRingtoneService.";
  static final String FOLDER = "Audio147061/playlist_601131_278432_147061";
  private final List<String> sent = new ArrayList<>();
  private Context context;
  private FakeMediaProvider media;

  @Before public void setUp() {
    context = RuntimeEnvironment.getApplication();
    media = Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context c, Intent i) { sent.add(i.getAction()); }
    }, new IntentFilter(P + "RINGTONE_SET") {{ addAction(P + "ERROR"); }});
  }

  @After public void tearDown() {
    media.shutdown();
  }

  /**
   * Calls onHandleIntent on the test thread, then idles the main looper so LocalBroadcastManager
   * delivers whatever was sent.
   */
  private void run(String uri, int type) {
    Intent i = new Intent(context, SetRingtoneService.class)
        .putExtra(P + "AUDIO_ITEM", new AudioItem(uri, "Sample track one", null, AudioItem.Kind.ASSET))
        .putExtra(P + "AUDIO_FOLDER", FOLDER)
        .putExtra(P + "RINGTONE_TYPE", type);
    Robolectric.buildService(SetRingtoneService.class, i).create().get().onHandleIntent(i);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test public void eachTypeSetsThatDefault() throws Exception {
    // Indexed by type: TYPE_RINGTONE is 1, TYPE_NOTIFICATION 2 and TYPE_ALARM 4, so index 4 gives
    // is_alarm, and the null slots are never read.
    String[] flags = {null, "is_ringtone", "is_notification", null, "is_alarm"};
    for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
      run("track1.ogg", type);
      assertEquals(P + "RINGTONE_SET", sent.get(sent.size() - 1));
      Uri set = RingtoneManager.getActualDefaultRingtoneUri(context, type);
      try (Cursor c = context.getContentResolver().query(set, new String[] {flags[type], "title"}, null, null, null)) {
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        assertEquals("Sample track one", c.getString(1));
      }
      // The entry's content must match the asset byte for byte.
      try (InputStream asset = context.getAssets().open(FOLDER + "/track1.ogg");
           InputStream copy = context.getContentResolver().openInputStream(set)) {
        assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
      }
    }
  }

  @Test public void missingTrackSendsError() {
    run("no-such-track.wav", RingtoneManager.TYPE_ALARM);
    // Exactly one broadcast, ERROR, is sent, and no alarm default is set.
    assertEquals(List.of(P + "ERROR"), sent);
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
  }
}
