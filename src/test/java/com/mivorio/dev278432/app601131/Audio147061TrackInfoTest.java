/*
 * Opens Track info on Audio147061 rows and reads the dialog that follows: a bundled file's tags
 * from the retriever shadow, the stream's figures from the host's 7.html, and what happens when
 * 7.html is missing or the progress dialog is cancelled. Each fetch finishes when the screen
 * clears trackInfoTask, which the harness waits for.
 */
package com.mivorio.dev278432.app601131;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** Audio147061's track info: a bundled file's tags, the live stream's (row 4) figures from its 7.html. */
public class Audio147061TrackInfoTest extends Audio147061Harness {
  private String text(Dialog d, int id) {
    return ((TextView) d.findViewById(id)).getText().toString();
  }

  @Test public void bundledFileShowsItsTags() throws Exception {
    // The host's part: the retriever's tags for the bundled file (any asset descriptor).
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    // This key must equal the one the transform returns, or the tags added below are not found.
    DataSource ds = DataSource.toDataSource("asset");
    ShadowMediaMetadataRetriever.addMetadata(ds, METADATA_KEY_ARTIST, "Sample Voice");
    ShadowMediaMetadataRetriever.addMetadata(ds, METADATA_KEY_ALBUM, "Sample Tracks");
    ShadowMediaMetadataRetriever.addMetadata(ds, METADATA_KEY_YEAR, "2024");
    Dialog info = trackInfo(0);
    assertTrue(info.isShowing());
    assertEquals("Sample track one", text(info, R.id.title_text));
    assertEquals("Sample Voice", text(info, R.id.artist_text));
    assertEquals("Sample Tracks", text(info, R.id.album_text));
    assertEquals("2024", text(info, R.id.year_text));
  }

  @Test public void streamShowsTheFiguresOfIts7Html() throws Exception {
    // The stream's uri is pointed at the local host, which also answers the request for 7.html.
    track(4).uri = host + "/stream.wav";
    Dialog d = trackInfo(4);
    assertEquals("Live sample stream\n\nSample band - Live sample song", text(d, R.id.title_text));
    assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 12\nMax listeners: 100\n"
        + "Bitrate: 128 kbps", text(d, R.id.shoutcast_text));
  }

  @Test public void missing7HtmlIsNotFetchedAgain() throws Exception {
    track(4).uri = host + "/stream.wav";
    // 7.html is answered with 404 even though the file exists.
    missing = "/7.html";
    Dialog d = trackInfo(4);
    assertEquals("Live sample stream", text(d, R.id.title_text));
    assertEquals(View.GONE, d.findViewById(R.id.shoutcast_text).getVisibility());
    d.dismiss();
    d = trackInfo(4);
    // The second Track info must not request 7.html again, so exactly one hit is counted.
    assertEquals(1, hits.stream().filter("/7.html"::equals).count());
    assertEquals("Live sample stream", text(d, R.id.title_text));
    assertEquals(View.GONE, d.findViewById(R.id.shoutcast_text).getVisibility());
  }

  @Test public void dismissingGettingTrackInfoCancelsTheFetch() throws Exception {
    List<Runnable> held = new ArrayList<>(); // the fetch stays running until released
    // Every task's work is kept in held instead of running, so the progress dialog stays up until
    // the test runs it.
    ShadowPausedAsyncTask.overrideExecutor(held::add);
    choose(0, "Track info");
    Dialog progress = ShadowDialog.getLatestDialog();
    assertEquals(screen.getString(R.string.getting_track_info), shadowOf((ProgressDialog) progress).getMessage().toString());
    AsyncTask<?, ?, ?> task = screen.trackInfoTask;
    // Cancelled before the held work runs; the task must then end cancelled with no info dialog
    // after it.
    progress.cancel();
    held.forEach(Runnable::run);
    // Runs whatever the finished work posted to the main thread.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(task.isCancelled());
    assertSame(progress, ShadowDialog.getLatestDialog()); // no info dialog followed
    assertFalse(progress.isShowing());
  }
}
