/*
 * Unit tests for Playlist and AudioItem: how the expander handles asset, file, stream and feed
 * entries; saving and reloading through PlaylistLoader; navigation under each repeat mode, plus
 * shuffle; and Parcel round trips. The expander helper builds entries from a list of type names,
 * so each test picks only the kinds it needs.
 */
package com.mivorio.dev278432.app601131;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Parcel;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
  private final Context ctx = RuntimeEnvironment.getApplication();

  private Playlist.PlaylistExpander expander(String... types) {
    int n = types.length;
    String[] files = new String[n], titles = new String[n];
    for (int i = 0; i < n; i++) { files[i] = types[i].equals("asset") ? "t" + i + ".mp3" : "http://h/t" + i; titles[i] = "T" + i; }
    Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(ctx);
    // The cache key becomes the built playlist's assetFolder, as checked below.
    e.cacheKey = "S/key";
    return e.expand(files, titles, titles, types);
  }

  @Test public void expanderBuildsItemsOfTheirKinds() throws Exception {
    Playlist p = expander("asset", "file", "stream").build();
    assertEquals(3, p.size());
    assertEquals("S/key", p.assetFolder);
    assertEquals(-1, p.getCurrentIndex());
    assertTrue(p.getItem(0).isAsset() && !p.getItem(0).isDownloadable());
    assertTrue(p.getItem(1).isDownloadable() && !p.getItem(1).isLiveStream());
    assertTrue(p.getItem(2).isLiveStream());
    // a feed entry goes through the parser
    File feed = File.createTempFile("feed", ".xml");
    // The temp feed file is empty. The stub parser below ignores the stream and returns one FILE
    // item whose URI is the entry URL plus "#1".
    new FileOutputStream(feed).close();
    Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("id", "S/key");
    e.parser = new PlaylistParser() {
      public List<String> getNames() { return null; }
      public boolean isLoaded() { return true; }
      public void reset() { }
      public ParseResult parse(ByteArrayInputStream s, String id, String url, String group, AudioItem.Kind k, String st) {
        ParseResult r = new ParseResult();
        r.items = Collections.singletonList(new AudioItem(url + "#1", group, null, AudioItem.Kind.FILE));
        return r;
      }
    };
    Playlist f = e.expand(new String[] {feed.toURI().toString()}, new String[] {"F"}, new String[] {""}, new String[] {"feed"}).build();
    assertEquals(feed.toURI() + "#1", f.getItemUri(0));
  }

  @Test public void loaderSavesAndReadsBack() throws Exception {
    Playlist p = expander("asset", "file", "stream").build();
    p.setCurrentIndex(2);
    p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    // The saved timestamp must fall between this reading and one taken after open.
    long before = System.currentTimeMillis();
    new Playlist.PlaylistLoader(p).save(ctx, "X_playlist.json");
    Playlist.PlaylistLoader l = new Playlist.PlaylistLoader();
    l.open(ctx, "X_playlist.json");
    assertTrue(l.timestamp >= before && l.timestamp <= System.currentTimeMillis());
    Playlist q = l.readPlaylist(ctx);
    assertTrue(q.isSamePlaylist(p) && q.hasSameOrder(p));
    assertEquals(2, q.getCurrentIndex());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
    assertTrue(q.getCurrentItem().isLiveStream());
  }

  @Test public void missingFileIsNotFound() throws Exception {
    Playlist.PlaylistLoader l = new Playlist.PlaylistLoader();
    try {
      l.open(ctx, "none_playlist.json");
      fail();
    } catch (FileNotFoundException expected) {
      // open marks the loader as failed even when it throws.
      assertTrue(l.hasFailed());
    }
  }

  @Test public void nextAndPreviousFollowRepeat() {
    Playlist p = expander("asset", "asset", "asset").build();
    p.setCurrentIndex(2);
    // At the last index with no repeat, an automatic advance refuses to move.
    assertFalse(p.advance(Playlist.AdvanceMode.AUTOMATIC));
    // Trace from 2: two steps back succeed (2 to 1, then 1 to 0), and the third fails at index 0,
    // so the whole conjunction is false.
    assertFalse(p.moveToPrevious() && p.moveToPrevious() && p.moveToPrevious());
    assertEquals(0, p.getCurrentIndex());
    p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    // With ALL_TRACKS, stepping back from 0 wraps to the last index, 2, and advancing from 2 wraps
    // to 0.
    assertTrue(p.moveToPrevious());
    assertEquals(2, p.getCurrentIndex());
    assertTrue(p.advance(Playlist.AdvanceMode.AUTOMATIC));
    assertEquals(0, p.getCurrentIndex());
    p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    // ONE_TRACK keeps an automatic advance on index 0, while a manual advance still moves to 1.
    assertTrue(p.advance(Playlist.AdvanceMode.AUTOMATIC));
    assertEquals(0, p.getCurrentIndex());
    assertTrue(p.advance(Playlist.AdvanceMode.MANUAL));
    assertEquals(1, p.getCurrentIndex());
    AudioItem current = p.getCurrentItem();
    // Shuffle reorders the items but must keep the same current object.
    p.shuffle();
    assertSame(current, p.getCurrentItem());
  }

  @Test public void itemSurvivesParcel() {
    AudioItem a = new AudioItem("http://h/a", "t", "d", AudioItem.Kind.STREAM);
    // Every optional field gets a distinct value, so the joined string shows any field lost or
    // swapped by the Parcel round trip.
    a.album = "al"; a.artist = "ar"; a.year = "y"; a.pubDate = "p"; a.author = "au"; a.extra = "x"; a.durationSeconds = 90;
    Parcel parcel = Parcel.obtain();
    a.writeToParcel(parcel, 0);
    // The position must be rewound to 0 before reading back what was just written.
    parcel.setDataPosition(0);
    AudioItem b = AudioItem.CREATOR.createFromParcel(parcel);
    assertTrue(b.isSameTrack(a) && b.isLiveStream());
    assertEquals("t d al ar y p au x 90", b.title + " " + b.description + " " + b.album + " " + b.artist + " " + b.year
        + " " + b.pubDate + " " + b.author + " " + b.extra + " " + b.durationSeconds);
  }
}
