/*
 * Runs ShoutcastInfoTask against a local HTTP server that answers only /7.html. It checks the
 * StreamMetadata the listener gets: fields parsed from the page, or null when the host is down.
 */
package com.mivorio.dev278432.app601131;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShoutcastInfoTaskTest {
  private StreamMetadata got = StreamMetadata.empty();

  /** Runs the task on the stream uri and returns what its listener received. */
  private StreamMetadata fetch(String streamUri) throws Exception {
    // get blocks until the background work ends; idling the main looper then runs anything posted
    // there before got is read.
    new ShoutcastInfoTask(m -> got = m).execute(streamUri).get();
    shadowOf(Looper.getMainLooper()).idle();
    return got;
  }

  private HttpServer serve(String page) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/7.html", ex -> {
      byte[] b = page.getBytes("UTF-8");
      ex.sendResponseHeaders(200, b.length);
      try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    });
    server.start();
    return server;
  }

  @Test public void readsTheStreamServers7Html() throws Exception {
    // The six numbers map in order to current listeners, status, peak, max, unique listeners and
    // bitrate; the rest, comma included, is the song title.
    HttpServer server = serve("<html><body>4,1,9,50,3,128,Band - Song, live</body></html>");
    StreamMetadata m = fetch("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
    server.stop(0);
    assertEquals(4, m.currentListeners);
    assertEquals(1, m.streamStatus);
    assertEquals(9, m.peakListeners);
    assertEquals(50, m.maxListeners);
    assertEquals(3, m.uniqueListeners);
    assertEquals(128, m.bitrate);
    assertEquals("Band - Song, live", m.getSongTitle());
  }

  @Test public void downHostReportsFailure() throws Exception {
    HttpServer server = serve("");
    String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    // Stopping the server before the fetch leaves the port closed, so the connection fails.
    server.stop(0);
    assertNull(fetch(uri));
  }
}
