/*
 * Tests feed handling in two ways: RssPlaylistParser on the stored sample feed file, and
 * PlaylistExpander fetching that feed over HTTP from a server started inside the test. The expand
 * helper also covers a malformed body and an unreachable host, and in both cases build() returns
 * null.
 */
package com.mivorio.dev278432.app601131;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistParserTest {
  private static final String FEED = "stubs/www/podcast22041/feed.xml";

  /** Expands one "feed" entry served by an in-test server (or a closed port when body is null). */
  private Playlist expand(byte[] body) throws Exception {
    // Port 0 lets the OS pick a free port, which is read back into the URL below.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/feed.xml", x -> { x.sendResponseHeaders(200, body.length); x.getResponseBody().write(body); x.close(); });
    server.start();
    String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
    // A null body means the host-down case. Stopping now leaves the URL pointing at a closed port,
    // so the handler never runs with the null body.
    if (body == null) server.stop(0);
    try {
      return new Playlist.PlaylistExpander("id", "P/key")
          .expand(new String[] {url}, new String[] {"Feed"}, new String[] {""}, new String[] {"feed"}).build();
    } finally {
      // Runs in every case, so the server never outlives the test.
      server.stop(0);
    }
  }

  @Test public void feedParsesIntoEpisodesAndHeader() throws Exception {
    PlaylistParser.ParseResult r = new RssPlaylistParser().parse(new ByteArrayInputStream(Files.readAllBytes(Paths.get(FEED))),
        "id", "http://127.0.0.1:8000/podcast22041/feed.xml", "Feed", AudioItem.Kind.FILE, null);
    assertTrue(r.complete);
    assertEquals("Sample Podcast", r.info.title);
    assertEquals("http://127.0.0.1:8000/podcast22041/cover.png", r.info.imageUrl);
    assertEquals(3, r.items.size());
    // Items follow feed order, so Episode 3 comes first here and Episode 1 sits at index 2 in the
    // expanded playlist.
    AudioItem e = r.items.get(0);
    assertEquals("Episode 3", e.title);
    assertEquals("http://127.0.0.1:8000/podcast22041/episode3.wav", e.uri);
    assertNotNull(DateParser.parse(e.pubDate));
    assertTrue(e.description.contains("Sample episode 3"));
    assertTrue(e.isDownloadable() && !e.isLiveStream());
  }

  @Test public void expanderDownloadsAndExpandsFeed() throws Exception {
    Playlist p = expand(Files.readAllBytes(Paths.get(FEED)));
    assertEquals(3, p.size());
    assertEquals("Episode 1", p.getItem(2).title);
    assertEquals(AudioItem.Kind.FILE, p.getItem(2).type);
    assertEquals("Three short sample episodes served on this machine.", p.description);
    assertEquals("http://127.0.0.1:8000/podcast22041/cover.png", p.imageUrl);
  }

  @Test public void malformedFeedFailsExpansion() throws Exception {
    // The title element is never closed, so parsing fails.
    assertNull(expand("<rss><channel><item><title>x</item>".getBytes("UTF-8")));
  }

  @Test public void hostDownFailsExpansion() throws Exception {
    assertNull(expand(null));
  }
}
