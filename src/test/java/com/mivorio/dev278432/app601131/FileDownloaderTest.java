package com.mivorio.dev278432.app601131;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
  static final String P = "com.mivorio.dev278432.app601131.", B = P + "FileDownloader.broadcast.";
  private final List<Intent> got = new ArrayList<>();
  private final CountDownLatch release = new CountDownLatch(1);
  private final Context context = RuntimeEnvironment.getApplication();
  private HttpServer server;
  private String url;
  private File file;

  /** Serves /small (1000 bytes) and /big (6 MiB, the second half only after release). */
  @Before public void setUp() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      boolean big = ex.getRequestURI().getPath().equals("/big");
      // 3 << 20 is 3 MiB per half, so /big totals 6 MiB; every other path sends two 500-byte
      // halves, 1000 bytes in all.
      byte[] half = new byte[big ? 3 << 20 : 500];
      ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
      // The full length is declared up front, so the client keeps reading through the pause in
      // /big.
      ex.sendResponseHeaders(200, 2 * half.length);
      try (OutputStream out = ex.getResponseBody()) {
        out.write(half);
        // The flush delivers the first half before the wait, so PROGRESS can be broadcast while
        // the rest is held.
        out.flush();
        if (big) release.await();
        out.write(half);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    });
    server.start();
    url = "http://127.0.0.1:" + server.getAddress().getPort();
    // Every test writes to the same file in the app's cache directory.
    file = new File(context.getCacheDir(), "track.mp3");
    IntentFilter filter = new IntentFilter();
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String a : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
      filter.addAction(B + a);
    }
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context c, Intent i) { got.add(i); }
    }, filter);
  }

  @After public void tearDown() {
    release.countDown();
    server.stop(0);
  }

  /** Starts a download the way AudioCacheService does. */
  private ServiceController<FileDownloader> start(String from) {
    Intent i = new Intent(context, FileDownloader.class).putExtra(P + "extra.FROM_URI", from)
        .putExtra(P + "extra.TO_PATH", file.getPath()).putExtra(P + "extra.OVERWRITE", false)
        .putExtra(P + "extra.TIMESTAMP", 100L);
    // The service is created, then given the intent once with start id 1.
    return Robolectric.buildService(FileDownloader.class, i).create().startCommand(0, 1);
  }

  private Intent await(String action) throws InterruptedException {
    // Each round rescans the whole list and returns the first match, not the latest. After 1000
    // rounds of 10 ms it fails, listing everything received.
    for (int n = 0; n < 1000; n++) {
      shadowOf(Looper.getMainLooper()).idle();
      for (Intent i : got) if (i.getAction().equals(B + action)) return i;
      Thread.sleep(10);
    }
    throw new AssertionError("no " + action + " in " + got);
  }

  @Test public void downloadWritesFileAndReports() throws Exception {
    start(url + "/small");
    Intent done = await("DOWNLOADED");
    assertEquals(file.getPath(), done.getStringExtra(P + "extra.TO_PATH"));
    assertEquals(1000, file.length());
    // Since await returns the first match, the first PROGRESS broadcast must already report all
    // 1000 of 1000 bytes.
    Intent progress = await("PROGRESS");
    assertEquals(1000, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
    assertEquals(1000, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
  }

  @Test public void cancelStopsDownloadAndReports() throws Exception {
    ServiceController<FileDownloader> controller = start(url + "/big");
    // PROGRESS shows the first half has arrived, so the download is under way when the cancel
    // comes.
    await("PROGRESS");
    // The cancel names the same FROM_URI with start id 2 and is queued behind the running
    // download.
    controller.withIntent(new Intent(P + "FileDownloader.action.CANCEL", null, context, FileDownloader.class)
        .putExtra(P + "extra.FROM_URI", url + "/big").putExtra(P + "extra.TIMESTAMP", 200L)).startCommand(0, 2);
    // Opening the latch lets the server's handler finish its write.
    release.countDown();
    // Wait until the worker has handled the download and the queued cancel intent.
    CountDownLatch idle = new CountDownLatch(1);
    // Waiting for a task posted to the worker looper ensures that the download and the cancel
    // intent have both been handled.
    new Handler(ReflectionHelpers.<Looper>getField(controller.get(), "mServiceLooper")).post(idle::countDown);
    assertTrue(idle.await(20, TimeUnit.SECONDS));
    assertEquals(url + "/big", await("CANCELLED").getStringExtra(P + "extra.FROM_URI"));
    // A cancelled download must not also be reported as an error.
    for (Intent i : got) assertNotEquals(B + "ERROR", i.getAction());
    assertFalse(file.exists());
  }

  @Test public void hostDownReportsError() throws Exception {
    // A port that was bound and then closed has nothing listening, so the connection is refused.
    ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
    socket.close();
    start("http://127.0.0.1:" + socket.getLocalPort() + "/track.mp3");
    assertEquals("Connection refused", await("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
  }

  @Test public void cancelWithoutExtrasReportsCancelled() throws Exception {
    // A CANCEL with no extras must still broadcast CANCELLED, with a null FROM_URI.
    Robolectric.buildService(FileDownloader.class, new Intent(P + "FileDownloader.action.CANCEL", null, context,
        FileDownloader.class)).create().startCommand(0, 1);
    assertNull(await("CANCELLED").getStringExtra(P + "extra.FROM_URI"));
  }
}
