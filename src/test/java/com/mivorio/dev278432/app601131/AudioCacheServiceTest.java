package com.mivorio.dev278432.app601131;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** AudioCacheService with the real FileDownloader against a host on this machine serving stubs/www. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * P is the package prefix used for actions and extra keys; B prefixes each cache broadcast
   * action listened for below.
   */
  static final String P = "com.mivorio.dev278432.app601131.", B = P + "AudioCache.broadcast.";
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * got keeps every cache broadcast in arrival order. started keeps the AudioService intents that
   * await intercepts instead of running.
   */
  private final List<Intent> got = new ArrayList<>(), started = new ArrayList<>();
  /**
   * The latch is single use: once it is counted down, any later /slow request in the same test
   * streams straight through.
   */
  private final CountDownLatch release = new CountDownLatch(1);
  private byte[] track;
  private HttpServer server;
  private String uri;
  private AudioCacheService cache;
  /**
   * This is kept as a controller so that await can hand it each started intent through
   * startCommand.
   */
  private ServiceController<FileDownloader> downloader;

  /** /audio/remote_track.wav as is; /slow/remote_track.wav holds back its second half until release. */
  @Before public void setUp() throws Exception {
    // refusedDownloadTakesTheNotificationDown turns this to unmounted to make download return
    // false.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Every data source reports 2000 ms with no preparation delay, so the shadow player can
    // prepare the cached file.
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    track = Files.readAllBytes(Paths.get("stubs/www/audio/remote_track.wav"));
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      // Only the path prefix selects slow mode, so /slow/remote_track.wav serves the same bytes as
      // /audio/remote_track.wav.
      boolean slow = ex.getRequestURI().getPath().startsWith("/slow");
      ex.getResponseHeaders().set("Content-Type", "audio/x-wav");
      // The full length is declared up front, so the client expects every byte even while the
      // second half is held back.
      ex.sendResponseHeaders(200, track.length);
      try (OutputStream out = ex.getResponseBody()) {
        // Integer division puts any odd byte in the second write: 1001 bytes are sent as 500, then
        // 501.
        out.write(track, 0, track.length / 2);
        out.flush();
        // The flush comes before the wait, so the client receives the first half and can reach
        // DOWNLOADING while the rest is held.
        if (slow) release.await();
        out.write(track, track.length / 2, track.length - track.length / 2);
      } catch (InterruptedException e) {
        // HttpHandler.handle may throw only IOException, so the interrupt is wrapped.
        throw new RuntimeException(e);
      }
    });
    server.start();
    uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/remote_track.wav";
    cache = Robolectric.buildService(AudioCacheService.class).create().get();
    cache.setCurrent("test_cache.dat");
    downloader = Robolectric.buildService(FileDownloader.class).create();
    IntentFilter filter = new IntentFilter();
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String a : new String[] {"STATUS_CHANGE", "DOWNLOADED", "CANCELLED", "ERROR", "DELETED"}) filter.addAction(B + a);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context c, Intent i) { got.add(i); }
    }, filter);
  }

  @After public void tearDown() {
    // Opening the latch first lets a /slow handler blocked in release.await finish writing before
    // the server stops.
    release.countDown();
    // A live service keeps its receivers in the static LocalBroadcastManager and acts on later tests' downloads.
    cache.onDestroy();
    downloader.destroy();
    server.stop(0);
  }

  /** Runs the main looper, handing FileDownloader the intents it is started with, until done holds. */
  private void await(BooleanSupplier done) throws InterruptedException {
    // The loop runs at most 1000 rounds with a 10 ms sleep each, so a wait gives up after roughly
    // ten seconds plus looper work.
    for (int n = 0; n < 1000 && !done.getAsBoolean(); n++) {
      // Idling delivers queued main-looper work, including the LocalBroadcastManager deliveries
      // that fill got.
      shadowOf(Looper.getMainLooper()).idle();
      // Robolectric only records startService calls, so draining them here is what actually runs
      // the downloader, using the round number n as its start id. AudioService intents are kept
      // for the test to replay. Intents for any other service are taken off the queue and dropped.
      for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
        if (i.getComponent().getClassName().equals(FileDownloader.class.getName())) downloader.withIntent(i).startCommand(0, n);
        else if (i.getComponent().getClassName().equals(AudioService.class.getName())) started.add(i);
      }
      // The sleep gives the downloader's worker thread and the server thread time to move forward
      // between rounds.
      Thread.sleep(10);
    }
    assertTrue("timed out; got " + got, done.getAsBoolean());
  }

  /**
   * Returns the latest broadcast with the action, or null if there is none.
   */
  private Intent last(String action) {
    Intent found = null;
    for (Intent i : got) if (i.getAction().equals(B + action)) found = i;
    return found;
  }

  /**
   * Matches any broadcast whose STATUS extra names the state, whatever its action.
   */
  private boolean statusSent(CacheItem.CacheState state) {
    for (Intent i : got) if (state.name().equals(i.getStringExtra(P + "extra.STATUS"))) return true;
    return false;
  }

  /**
   * The player reads uri when it is called and gets a one-track playlist whose only entry is that
   * remote uri.
   */
  private AudioService player() {
    AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    audio.setPlaylist(new Playlist.PlaylistExpander("p", "p")
        .expand(new String[] {uri}, new String[] {"Remote"}, new String[] {""}, new String[] {"file"}).build());
    return audio;
  }

  @Test public void downloadCachesTheTrackAndPlayingPlaysTheFile() throws Exception {
    assertTrue(cache.download(uri, false));
    await(() -> last("DOWNLOADED") != null);
    // DOWNLOADING must have been broadcast at some point before the final DOWNLOADED.
    assertTrue(statusSent(CacheItem.CacheState.DOWNLOADING));
    assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(uri));
    assertTrue(cache.isCached(uri));
    // Byte-for-byte equality shows that both halves arrived, in order.
    assertArrayEquals(track, Files.readAllBytes(Paths.get(cache.getFilePath(uri))));
    AudioService audio = player();
    audio.onStartCommand(new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 0), 0, 1);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(audio.isPlaying());
    assertTrue(audio.isPlayingCachedFile());
  }

  @Test public void downloadAndPlayPlaysTheFileWhenDownloaded() throws Exception {
    AudioService audio = player();
    Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 0);
    cache.download(uri, false, true, PendingIntent.getService(context, 1, play, 0));
    await(() -> !started.isEmpty());
    assertTrue(cache.isCached(uri));
    audio.onStartCommand(started.get(0), 0, 1);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(audio.isPlayingCachedFile());
  }

  @Test public void cancelStopsTheDownloadUnderWay() throws Exception {
    // The /slow path keeps the download in DOWNLOADING long enough for the cancel to land
    // mid-transfer.
    uri = uri.replace("/audio/", "/slow/");
    cache.download(uri, false);
    await(() -> cache.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
    cache.cancelDownload(uri);
    await(() -> last("CANCELLED") != null);
    release.countDown();
    CountDownLatch idle = new CountDownLatch(1);
    // The downloader's worker looper is read through reflection. Once a task posted to it runs,
    // every intent queued before it, including the cancelled download, has finished.
    new Handler(ReflectionHelpers.<Looper>getField(downloader.get(), "mServiceLooper")).post(idle::countDown);
    assertTrue(idle.await(20, TimeUnit.SECONDS));
    assertEquals(uri, last("CANCELLED").getStringExtra(P + "extra.FROM_URI"));
    assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(uri));
    assertFalse(cache.isCached(uri));
    // No partial file may remain after a cancel.
    assertFalse(new File(cache.getFilePath(uri)).exists());
  }

  @Test public void deleteRemovesTheCachedFile() throws Exception {
    cache.download(uri, false);
    await(() -> last("DOWNLOADED") != null);
    File file = new File(cache.getFilePath(uri));
    assertTrue(cache.deleteCache(uri));
    await(() -> last("DELETED") != null);
    assertFalse(file.exists());
    assertFalse(cache.isCached(uri));
    // The static lookup must also find nothing once the entry is deleted.
    assertNull(AudioCacheService.findCachedFile(uri));
  }

  @Test public void hostDownSendsTheDownloadersError() throws Exception {
    // Binding a port and then closing it leaves a port with nothing listening, so the connection
    // is refused.
    ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    socket.close();
    cache.download("http://127.0.0.1:" + socket.getLocalPort() + "/audio/remote_track.wav", false);
    await(() -> last("ERROR") != null);
    // The test expects the exact text of the connection failure in the error broadcast.
    assertEquals("Connection refused", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    assertTrue(shadowOf(cache).isForegroundStopped());
  }

  @Test public void refusedDownloadTakesTheNotificationDown() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    // With unmounted storage, download returns false, and the foreground notification must still
    // be stopped.
    assertFalse(cache.download(uri, false));
    assertTrue(shadowOf(cache).isForegroundStopped());
  }

  @Test public void failedDownloadAfterASwitchCanBeDownloadedAgain() throws Exception {
    ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    socket.close();
    String down = "http://127.0.0.1:" + socket.getLocalPort() + "/audio/remote_track.wav";
    cache.download(down, false);
    // The current cache file is switched while the failed download is still in flight, and the
    // test waits for the foreground state to end before it retries.
    cache.setCurrent("other_cache.dat");
    await(() -> shadowOf(cache).isForegroundStopped());
    cache.download(down, false);
    // await has already drained the earlier intents, so the next started service is the one the
    // retry launched, and it must be FileDownloader.
    assertEquals(FileDownloader.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
        .getComponent().getClassName());
  }
}
