/*
 * Drives Podcast22041_PlaylistManager directly with the intents the screen sends, against a feed
 * served by an HttpServer on a free local port. Each test calls onHandleIntent on the test thread
 * and idles the main looper. It then reads the broadcasts gathered in got by a local receiver,
 * along with the status saved for the screen. Manager swaps the track-files array for the server
 * URL, and template() installs the empty playlist the screen sets before an EXPAND.
 */
package com.mivorio.dev278432.app601131;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Podcast22041_PlaylistManager as the screen starts it; the feed setting points at an in-test server. */
@RunWith(RobolectricTestRunner.class)
public class Podcast22041PlaylistManagerTest {
  /**
   * Action prefix: commands are A + "action." + name, and broadcasts are A + "broadcast." + name.
   * E prefixes every extra key.
   */
  static final String A = "com.mivorio.dev278432.app601131.Podcast22041.PlaylistManager.";
  static final String E = "com.mivorio.dev278432.app601131.PlaylistManager.extra.", FILE = "Podcast22041_playlist.json";
  /**
   * This is static because Robolectric creates Manager from its class, so the override can only
   * read the URL from here. setUp sets it before any run.
   */
  static String feedUrl;
  private final ContextWrapper ctx = RuntimeEnvironment.getApplication();
  private final List<Intent> got = new ArrayList<>();
  private HttpServer server;

  /** The manager with Podcast22041_feed_url overridden (the server's port is chosen at run time). */
  public static class Manager extends Podcast22041_PlaylistManager {
    /**
     * Wraps the resources so that only the track-files array id returns a one-entry array holding
     * the server URL. Every other lookup goes to the real resources.
     */
    @Override public Resources getResources() {
      Resources r = super.getResources();
      return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
        @Override public String[] getStringArray(int id) {
          return id == R.array.Podcast22041_track_files ? new String[] {feedUrl} : super.getStringArray(id);
        }
      };
    }
  }

  @Before public void setUp() throws Exception {
    // Port 0 lets the OS choose a free port, which feedUrl then reads back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    byte[] feed = Files.readAllBytes(Paths.get("stubs/www/podcast22041/feed.xml"));
    server.createContext("/feed.xml", x -> { x.sendResponseHeaders(200, feed.length); x.getResponseBody().write(feed); x.close(); });
    server.start();
    feedUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
    IntentFilter f = new IntentFilter();
    f.addCategory(Intent.CATEGORY_DEFAULT);
    // The receiver appends each matching broadcast to got, so got keeps arrival order across all
    // runs within one test.
    for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
      f.addAction(A + "broadcast." + b);
    }
    LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context c, Intent i) { got.add(i); }
    }, f);
  }

  @After public void tearDown() { server.stop(0); }

  private Manager run(Manager m, String action, long maxAge) {
    Intent i = new Intent(A + "action." + action).putExtra(E + "FILENAME", FILE).putExtra(E + "SAVE_AFTER_EXPANDING", true)
        .putExtra(E + "FILES_RES_ID", R.array.Podcast22041_track_files).putExtra(E + "TITLES_RES_ID", R.array.Podcast22041_track_titles)
        .putExtra(E + "DESCRIPTIONS_RES_ID", R.array.Podcast22041_track_descriptions)
        .putExtra(E + "TRACK_TYPES_RES_ID", R.array.Podcast22041_track_types).putExtra(E + "MAX_AGE_MILLISECS", maxAge);
    // When no manager is given, a new one is built for each run. cancelStopsALaterExpand passes
    // its own so that the earlier cancel applies.
    if (m == null) m = Robolectric.buildIntentService(Manager.class, i).create().get();
    m.onHandleIntent(i);
    // Idling the main looper delivers the local broadcasts queued by onHandleIntent before the
    // caller checks got.
    shadowOf(Looper.getMainLooper()).idle();
    return m;
  }

  /** The screen's template (refreshPlaylist) before EXPAND. */
  private static void template() {
    Playlist.PlaylistExpander t = new Playlist.PlaylistExpander((Context) null);
    t.cacheKey = "Podcast22041/podcast_playlist_601131_278432_22041";
    Podcast22041_PlaylistManager.setCurrentPlaylist(t.build());
  }

  /**
   * back 1 is the latest broadcast and back 2 the one before it. The 10 skipped characters are
   * "broadcast.".
   */
  private String last(int back) { return got.get(got.size() - back).getAction().substring(A.length() + 10); }

  @Test public void expandDownloadsTheFeedListsEpisodesAndSavesThem() {
    template();
    String id = Podcast22041_PlaylistManager.getCurrentPlaylist().id;
    run(null, "EXPAND", 0);
    // Expansion is reported before the save.
    assertEquals("PLAYLIST_EXPANDED", last(2));
    assertEquals("PLAYLIST_SAVED", last(1));
    Playlist p = Podcast22041_PlaylistManager.getCurrentPlaylist();
    assertEquals(id, p.id);
    assertEquals(3, p.size());
    assertEquals("Episode 3", p.getItem(0).title);
    assertNotNull(DateParser.parse(p.getItem(0).pubDate));
    assertEquals(PlaylistStatus.SAVED, Podcast22041_PlaylistManager.readStatus(ctx));
  }

  @Test public void loadWithinMaxAgeUsesTheSavedJsonWithoutTheNetwork() {
    template();
    run(null, "EXPAND", 0);
    // With the server stopped and the current playlist cleared, only the saved JSON can supply the
    // three episodes. The maximum age is one day, 86,400,000 ms.
    server.stop(0);
    Podcast22041_PlaylistManager.setCurrentPlaylist(null);
    run(null, "LOAD", 24 * 60 * 60 * 1000L);
    assertEquals("PLAYLIST_LOADED", last(1));
    assertEquals(3, Podcast22041_PlaylistManager.getCurrentPlaylist().size());
    assertEquals(PlaylistStatus.FRESH, Podcast22041_PlaylistManager.readStatus(ctx));
  }

  @Test public void loadReportsNotFoundThenStale() throws Exception {
    run(null, "LOAD", 0);
    assertEquals("PLAYLIST_NOT_LOADED", last(1));
    assertEquals("NOT_FOUND", got.get(got.size() - 1).getStringExtra(E + "STATUS"));
    template();
    run(null, "SAVE", 0);
    // The 5 ms sleep makes the just-saved file older than the 1 ms maximum age used next, which
    // gives STALE.
    Thread.sleep(5);
    run(null, "LOAD", 1);
    assertEquals("PLAYLIST_NOT_LOADED", last(1));
    assertEquals("STALE", got.get(got.size() - 1).getStringExtra(E + "STATUS"));
  }

  @Test public void hostDownBroadcastsTheExpandError() {
    server.stop(0);
    template();
    run(null, "EXPAND", 0);
    assertEquals("ERROR", last(1));
    assertEquals("ERROR_EXPANDING", got.get(got.size() - 1).getStringExtra(E + "STATUS"));
    // The failed expand leaves the template playlist in place rather than clearing it.
    assertNotNull(Podcast22041_PlaylistManager.getCurrentPlaylist());
  }

  @Test public void cancelStopsALaterExpand() {
    template();
    // Built without an intent, so the cancel reaches this instance through onStartCommand before
    // run hands it the EXPAND.
    Manager m = Robolectric.buildIntentService(Manager.class).create().get();
    m.onStartCommand(new Intent(A + "action.CANCEL"), 0, 1);
    run(m, "EXPAND", 0);
    // last(got.size()) is the first broadcast, the same one as got.get(0).
    assertEquals("ERROR", last(got.size()));
    assertEquals("CANCELLED_EXPANDING", got.get(0).getStringExtra(E + "STATUS"));
    for (Intent i : got) assertNotEquals(A + "broadcast.PLAYLIST_EXPANDED", i.getAction());
  }
}
