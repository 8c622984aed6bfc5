package com.mivorio.dev278432.app601131;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Host for a podcast list screen's test: the static stand-in (stubs/www) answers for
 * http://127.0.0.1:8000/ as a proxy on a free port, so the screens' feed settings stay as they are;
 * AudioService and AudioCacheService bound by their START intents; each service the screens start
 * (the screen's own PlaylistManager included) run in turn. walk() goes through the screen's jobs.
 */
public abstract class PodcastHarness<L extends Activity> {
  final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
  private final Class<L> type;
  private final Class<? extends IntentService> manager;
  HttpServer server;
  private ProxySelector proxies;
  AudioService audio;
  AudioCacheService cache;
  private ServiceController<FileDownloader> downloader;
  L list;
  /** Closed after each test: a screen left started keeps its receivers in the static LocalBroadcastManager. */
  private final List<ActivityController<?>> screens = new ArrayList<>();
  private final List<ServiceController<?>> services = new ArrayList<>();

  PodcastHarness(Class<L> type, Class<? extends IntentService> manager) {
    this.type = type;
    this.manager = manager;
  }

  @Before public void open() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", x -> {
      byte[] b = Files.readAllBytes(Paths.get("stubs/www" + x.getRequestURI().getPath()));
      x.sendResponseHeaders(200, b.length);
      x.getResponseBody().write(b);
      x.close();
    });
    server.start();
    proxies = ProxySelector.getDefault();
    final List<Proxy> host = Collections.singletonList(new Proxy(Proxy.Type.HTTP, server.getAddress()));
    ProxySelector.setDefault(new ProxySelector() {
      @Override public List<Proxy> select(URI uri) { return host; }
      @Override public void connectFailed(URI uri, SocketAddress a, IOException e) {}
    });
    cache = bindable(AudioCacheService.class, "AudioCache.action.START");
    audio = bindable(AudioService.class, "audio.action.START");
    services.add(downloader = Robolectric.buildService(FileDownloader.class).create());
    list = show(Robolectric.buildActivity(type));
  }

  @After public void close() {
    for (ActivityController<?> c : screens) c.pause().stop().destroy();
    for (ServiceController<?> c : services) c.destroy();
    ProxySelector.setDefault(proxies);
    server.stop(0);
  }

  <T extends Activity> T show(ActivityController<T> c) {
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
  void await(BooleanSupplier done) throws InterruptedException {
    for (int n = 0; n < 3000 && !done.getAsBoolean(); n++) {
      shadowOf(Looper.getMainLooper()).idle();
      for (Intent i; (i = app.getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
        String c = i.getComponent().getClassName();
        if (c.equals(AudioService.class.getName())) audio.onStartCommand(i, 0, 1);
        else if (c.equals(AudioCacheService.class.getName())) cache.onStartCommand(i, 0, 1);
        else if (c.equals(FileDownloader.class.getName())) downloader.withIntent(i).startCommand(0, n);
        else if (c.equals(manager.getName())) Robolectric.buildIntentService(manager, i).create().handleIntent().destroy();
      }
      Thread.sleep(10);
    }
    assertTrue(done.getAsBoolean());
  }

  RecyclerView rows() { return list.findViewById(R.id.recycler); }

  /**
   * The list shows its feed's count episodes, newest (title first) on top; tapping it opens
   * episode, whose play button plays it and whose download item caches it; the list's menu opens
   * the preferences.
   */
  void walk(Class<? extends Activity> episode, int count, String first) throws Exception {
    await(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() == count);
    RecyclerView.ViewHolder row = rows().findViewHolderForAdapterPosition(0);
    assertEquals(first, ((TextView) row.itemView.findViewById(R.id.title)).getText().toString());
    row.itemView.performClick();
    Intent opened = app.getNextStartedActivity();
    assertEquals(episode.getName(), opened.getComponent().getClassName());
    Activity e = show(Robolectric.buildActivity(episode, opened));
    e.findViewById(R.id.play).performClick();
    await(() -> audio.isPlaying());
    assertEquals(first, audio.getCurrentItem().title);
    assertTrue(shadowOf(e).clickMenuItem(R.id.download));
    await(() -> cache.isCached(audio.getCurrentItem().uri));
    assertTrue(shadowOf(list).clickMenuItem(R.id.preferences));
    assertEquals(PodcastPreferences.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
  }

  /** Long-presses the view and picks its context item whose group or id is code. */
  void pick(Activity a, View v, int code) throws InterruptedException {
    ContextMenuBuilder menu = new ContextMenuBuilder(a);
    v.createContextMenu(menu);
    MenuItem found = null;
    for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).getGroupId() == code || menu.getItem(i).getItemId() == code) found = menu.getItem(i);
    assertNotNull("context item " + code, found);
    a.onContextItemSelected(found);
    await(() -> true);
  }

  /**
   * A list whose rows offer only track info: the feed's count episodes, newest (first) on top;
   * its track info shows its title and description; tapped, it opens episode, whose play button
   * streams it and, once stopped (context item 17, as a paused track's PLAY only resumes it), whose
   * download-and-play (context item 11, through the list screen's play intent) caches it and then
   * plays the file.
   */
  void openPlayAndShowInfo(Class<? extends Activity> episode, int count, String first) throws Exception {
    await(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() == count);
    View row = rows().findViewHolderForAdapterPosition(0).itemView;
    assertEquals(first, ((TextView) row.findViewById(R.id.title)).getText().toString());
    pick(list, row, 6);
    await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
        && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    Dialog info = ShadowDialog.getLatestDialog();
    assertEquals(first, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    assertTrue(((TextView) info.findViewById(R.id.description_text)).getText().toString().startsWith(first.replaceAll(" [0-9]+$", "")));
    info.dismiss();

    row.performClick();
    Intent opened = app.getNextStartedActivity();
    assertEquals(episode.getName(), opened.getComponent().getClassName());
    Activity e = show(Robolectric.buildActivity(episode, opened));
    e.findViewById(R.id.play).performClick();
    await(() -> audio.isPlaying() && audio.isStreaming());
    assertEquals(first, audio.getCurrentItem().title);
    e.findViewById(R.id.pause).performClick();
    await(() -> audio.isPaused());
    pick(e, e.findViewById(R.id.play), 17);
    await(() -> audio.isStopped());
    pick(e, e.findViewById(R.id.play), 11);
    await(() -> audio.isPlaying() && audio.isPlayingCachedFile());
    assertTrue(cache.isCached(audio.getCurrentItem().uri));
  }
}
