/*
 * Tests, under Robolectric, that the asset and URL track-info tasks read tags through the shadowed
 * MediaMetadataRetriever. Each delivers one TrackMetadata to the callback on the main looper, and
 * a cancelled task delivers nothing. The fields got and calls record the last value delivered and
 * how many deliveries came. The file also checks that StreamMetadata.parse returns null for pages
 * it does not accept.
 */
package com.mivorio.dev278432.app601131;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import java.util.HashMap;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
  private TrackMetadata got;
  private int calls;
  /**
   * Asserting the current looper makes the test fail if a task delivers on a background thread.
   */
  private final MetadataCallback callback = m -> {
    assertSame(Looper.getMainLooper(), Looper.myLooper());
    got = m;
    calls++;
  };

  @Before public void setUp() {
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // background work runs at execute()
  }

  private AssetFileDescriptor track1() throws Exception {
    AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
        .openFd("Audio147061/playlist_601131_278432_147061/track1.ogg");
    // The shadow hands these tags back only for a data source that matches this descriptor, offset
    // and length.
    DataSource ds = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    ShadowMediaMetadataRetriever.addMetadata(ds, METADATA_KEY_ARTIST, "Sample Voice");
    ShadowMediaMetadataRetriever.addMetadata(ds, METADATA_KEY_ALBUM, "Sample Tracks");
    ShadowMediaMetadataRetriever.addMetadata(ds, METADATA_KEY_YEAR, "2024");
    return afd;
  }

  @Test public void assetTaskDeliversTagsOnUiThread() throws Exception {
    new AssetTrackInfoTask(callback).execute(track1());
    assertEquals(0, calls); // not until the UI thread runs
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, calls);
    assertEquals("Sample Voice", got.artist);
    assertEquals("Sample Tracks", got.album);
    assertEquals("2024", got.year);
    // No title was registered for this source, so the task gives an empty string rather than null.
    assertEquals("", got.title);
  }

  @Test public void cancelStopsDelivery() throws Exception {
    AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
    task.execute(track1());
    // The background work has already run inside execute, so the cancel only stops the delivery
    // still queued for the UI thread.
    task.cancel(true);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, calls);
  }

  @Test public void unreadableUrlDeliversNull() {
    String url = "http://localhost/missing.ogg";
    // When the task sets this URL as its data source, the shadow throws.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<>()),
        new IllegalArgumentException());
    // Presetting a non-null value means assertNull proves that the callback itself delivered null.
    got = new TrackMetadata();
    new UrlTrackInfoTask(callback).execute(url);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, calls);
    assertNull(got);
  }

  @Test public void pageThatIsNot7HtmlParsesToNull() {
    assertNull(StreamMetadata.parse("<html><body>Not found</body></html>"));
    // A body of comma-separated fields must still parse to null.
    assertNull(StreamMetadata.parse("<html><body>1,1,x,100,2,128,Song</body></html>"));
  }
}
