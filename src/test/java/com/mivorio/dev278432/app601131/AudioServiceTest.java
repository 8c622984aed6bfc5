package com.mivorio.dev278432.app601131;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  private static final String P = "com.mivorio.dev278432.app601131.";
  private final Context ctx = RuntimeEnvironment.getApplication();
  private final List<Intent> sent = new ArrayList<>();
  private AudioService service;
  private Playlist playlist;

  @Before public void setUp() {
    // Each track lasts 1000 ms with no preparation delay, which is why playToEnd idles for 1100
    // ms.
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    IntentFilter f = new IntentFilter();
    for (String a : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "ERROR"}) f.addAction(P + "broadcast." + a);
    LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context c, Intent i) { sent.add(i); }
    }, f);
    service = Robolectric.buildService(AudioService.class).create().get();
    String[] files = {"http://h/0.mp3", "http://h/1.mp3", "http://h/2.mp3"};
    playlist = new Playlist.PlaylistExpander("the.Screen/key", "key").expand(files, files, files,
        new String[] {"file", "file", "file"}).build();
    service.setPlaylist(playlist);
  }

  private void command(String action, int index) {
    Intent i = new Intent(P + "audio.action." + action);
    // A negative index sends the command without a TRACK_INDEX extra.
    if (index >= 0) i.putExtra(P + "extra.TRACK_INDEX", index);
    service.onStartCommand(i, 0, 1);
    // Idling delivers the player's asynchronous callbacks and the broadcasts that follow them.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private String lastState() {
    String s = null;
    // The latest STATE_CHANGED wins, and the result is null if none has been sent.
    for (Intent i : sent) if (i.getAction().endsWith("STATE_CHANGED")) s = i.getStringExtra(P + "extra.STATE");
    return s;
  }

  @Test public void playStartsTrackAndBroadcasts() {
    command("PLAY", 1);
    assertTrue(service.isPlaying());
    assertEquals("Playing", lastState());
    // The first broadcast of any kind must already carry index 1.
    assertEquals(1, sent.get(0).getIntExtra(P + "extra.TRACK_INDEX", -1));
    assertEquals("http://h/1.mp3", service.getCurrentItem().uri);
    assertEquals(1, playlist.getCurrentIndex());
    assertEquals("the.Screen", shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent)
        .getSavedIntent().getComponent().getClassName());
  }

  @Test public void pauseThenPlayResumes() {
    command("PLAY", 0);
    // Advancing the clock 300 ms gives the paused position a value from actual playback.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    command("PAUSE", -1);
    assertEquals("Paused", lastState());
    int position = service.getCurrentPosition();
    command("PLAY", 0);
    assertTrue(service.isPlaying());
    // Resuming must keep the paused position rather than restart the track.
    assertEquals(position, service.getCurrentPosition());
  }

  @Test public void nextAndPreviousMoveTheTrack() {
    command("PLAY", 0);
    command("NEXT", -1);
    assertEquals("http://h/1.mp3", service.getCurrentItem().uri);
    assertTrue(service.isPlaying());
    command("PREVIOUS", -1);
    assertEquals(0, playlist.getCurrentIndex());
    assertTrue(service.isPlaying());
  }

  private void playToEnd(Playlist.RepeatMode mode) {
    service.setRepeatMode(mode);
    command("PLAY", 2);
    // Idling for 1100 ms runs past the 1000 ms length, so completion fires once.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
  }

  @Test public void completionFollowsRepeatMode() {
    // The steps share one service: OFF at the last track stops, ONE_TRACK replays index 2, and
    // ALL_TRACKS wraps to index 0.
    playToEnd(Playlist.RepeatMode.OFF);
    assertTrue(service.isStopped());
    playToEnd(Playlist.RepeatMode.ONE_TRACK);
    assertEquals(2, playlist.getCurrentIndex());
    assertTrue(service.isPlaying());
    command("STOP", -1);
    playToEnd(Playlist.RepeatMode.ALL_TRACKS);
    assertEquals(0, playlist.getCurrentIndex());
    assertTrue(service.isPlaying());
  }

  @Test public void failedPrepareBroadcastsError() throws Exception {
    // setDataSource for this uri throws, so preparing track 1 fails.
    ShadowMediaPlayer.addException(DataSource.toDataSource("http://h/1.mp3"), new IOException("not found"));
    command("PLAY", 1);
    assertTrue(service.isStopped());
    Intent error = sent.get(sent.size() - 1);
    assertEquals(P + "broadcast.ERROR", error.getAction());
    assertEquals("Unable to play http://h/1.mp3 (not found)", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
  }

  @Test public void playForAnotherPlaylistWaitsForItsLoad() {
    // The PLAY names playlist "other", which is not loaded, along with a load intent, so the
    // service stays stopped at first.
    Intent i = new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 2)
        .putExtra(P + "extra.PLAYLIST_ID", "other").putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(ctx, 0, new Intent(ctx, AudioService.class), 0));
    service.onStartCommand(i, 0, 1);
    assertTrue(service.isStopped());
    Playlist other = new Playlist.PlaylistExpander("other", "k").expand(new String[] {"a", "b", "c"},
        new String[3], new String[3], new String[] {"file", "file", "file"}).build();
    // Loading the playlist with the matching id resumes the pending PLAY at index 2, whose uri is
    // "c".
    AudioService.onPlaylistLoaded(other);
    shadowOf(Looper.getMainLooper()).idle();
    assertSame(other, service.getPlaylist());
    assertEquals("c", service.getCurrentItem().uri);
  }

  @Test public void stopDropsThePlayWaitingForItsLoad() {
    service.onStartCommand(new Intent(P + "audio.action.PLAY").putExtra(P + "extra.PLAYLIST_ID", "other")
        .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(ctx, 0, new Intent(ctx, AudioService.class), 0)), 0, 1);
    // The STOP comes before the load, so the later onPlaylistLoaded must not start playback.
    command("STOP", -1);
    AudioService.onPlaylistLoaded(new Playlist.PlaylistExpander("other", "k").expand(new String[] {"a"},
        new String[1], new String[1], new String[] {"file"}).build());
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(service.isStopped());
  }
}
