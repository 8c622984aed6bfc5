package com.mivorio.dev278432.app601131;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The podcast screens from the launcher's row on; the feed host is a server on this machine (stubs/www/podcast22041). */
@RunWith(RobolectricTestRunner.class) @Config(qualifiers = "h800dp")
public class Podcast22041Test {
  private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
  private HttpServer server;
  private AudioService audio;
  private AudioCacheService cache;
  private ServiceController<FileDownloader> downloader;
  private Podcast22041 list;
  private Podcast22041_Episode episode;
  /** Closed after each test: a screen left started keeps its receivers in the static LocalBroadcastManager. */
  private final List<ActivityController<?>> screens = new ArrayList<>();
  private final List<ServiceController<?>> services = new ArrayList<>();

  @Before public void open() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    String host = "127.0.0.1:" + server.getAddress().getPort();
    server.createContext("/", x -> {
      byte[] b = Files.readAllBytes(Paths.get("stubs/www" + x.getRequestURI().getPath()));
      if (x.getRequestURI().getPath().endsWith(".xml")) b = new String(b, "UTF-8").replace("127.0.0.1:8000", host).getBytes("UTF-8");
      x.sendResponseHeaders(200, b.length);
      x.getResponseBody().write(b);
      x.close();
    });
    server.start();
    Podcast22041PlaylistManagerTest.feedUrl = "http://" + host + "/podcast22041/feed.xml";
    cache = bindable(AudioCacheService.class, "AudioCache.action.START");
    audio = bindable(AudioService.class, "audio.action.START");
    services.add(downloader = Robolectric.buildService(FileDownloader.class).create());
    list = show(Robolectric.buildActivity(Podcast22041.class));
    await(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == 3);
  }

  @After public void close() {
    for (ActivityController<?> c : screens) c.pause().stop().destroy();
    for (ServiceController<?> c : services) c.destroy();
    server.stop(0);
  }

  private <T extends android.app.Activity> T show(ActivityController<T> c) {
    screens.add(0, c);
    return c.setup().visible().get();
  }

  /** The service answers binds by its START intent; the last one registered also answers any other bind. */
  private <T extends Service> T bindable(Class<T> c, String start) {
    ServiceController<T> sc = Robolectric.buildService(c).create();
    services.add(sc);
    T s = sc.get();
    ComponentName n = new ComponentName(RuntimeEnvironment.getApplication(), c);
    app.setComponentNameAndServiceForBindServiceForIntent(
        new Intent("com.mivorio.dev278432.app601131." + start).setComponent(n), n, s.onBind(null));
    app.setComponentNameAndServiceForBindService(n, s.onBind(null));
    return s;
  }

  /** Runs the main looper and hands each started service its intent, until done holds. */
  private void await(BooleanSupplier done) throws InterruptedException {
    for (int n = 0; n < 500 && !done.getAsBoolean(); n++) {
      shadowOf(Looper.getMainLooper()).idle();
      for (Intent i; (i = app.getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
        String c = i.getComponent().getClassName();
        if (c.equals(AudioService.class.getName())) audio.onStartCommand(i, 0, 1);
        else if (c.equals(AudioCacheService.class.getName())) cache.onStartCommand(i, 0, 1);
        else if (c.equals(FileDownloader.class.getName())) downloader.withIntent(i).startCommand(0, n);
        else if (c.equals(Podcast22041_PlaylistManager.class.getName()))
          Robolectric.buildIntentService(Podcast22041PlaylistManagerTest.Manager.class, i).create().handleIntent().destroy();
      }
      Thread.sleep(10);
    }
    assertTrue(done.getAsBoolean());
  }

  private RecyclerView recycler() { return list.findViewById(R.id.recycler); }

  private String text(android.app.Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

  /** Taps the row, opens the episode screen it starts and presses play. */
  private void play(int row) throws InterruptedException {
    recycler().findViewHolderForAdapterPosition(row).itemView.performClick();
    episode = show(Robolectric.buildActivity(Podcast22041_Episode.class, app.getNextStartedActivity()));
    await(() -> true);
    episode.findViewById(R.id.play).performClick();
  }

  private void playMode(String mode) {
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("DEFAULT_PLAY_MODE", mode).commit();
  }

  @Test public void listsTheFeedsEpisodesWithTitlesAndDates() {
    RecyclerView.ViewHolder row = recycler().findViewHolderForAdapterPosition(0);
    assertEquals("Episode 3", ((TextView) row.itemView.findViewById(R.id.title)).getText().toString());
    assertFalse(((TextView) row.itemView.findViewById(R.id.date)).getText().toString().isEmpty());
  }

  @Test public void episodeShowsItsDescriptionAndPlayStreamsIt() throws Exception {
    play(1);
    assertEquals("Episode 2", text(episode, R.id.title_text));
    assertTrue(text(episode, R.id.description_text).contains("Sample episode 2"));
    await(() -> audio.isPlaying());
    assertTrue(audio.isStreaming());
    assertEquals("Episode 2", audio.getCurrentItem().title);
  }

  @Test public void downloadAndPlayDownloadsThenPlaysTheFile() throws Exception {
    playMode("DOWNLOAD_AND_PLAY");
    play(2);
    await(() -> audio.isPlaying());
    assertTrue(audio.isPlayingCachedFile());
    assertTrue(cache.isCached(audio.getCurrentItem().uri));
  }

  @Test public void hostDownShowsTheDownloadError() throws Exception {
    playMode("DOWNLOAD_AND_PLAY");
    server.stop(0);
    play(0);
    await(() -> text(episode, R.id.status_text).startsWith("Error"));
    assertFalse(audio.isPlaying());
  }
}
