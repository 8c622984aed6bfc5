/*
 * Each test gets a fresh local HTTP server, fresh services and a visible screen, and close tears
 * them down again. Tests move time forward only through await, which alternates main-looper idling
 * with handing started-service intents to the same controllers whose binders open registered, so
 * bound and started calls reach one service instance. The row, track, text and choose helpers
 * reach the playlist through its RecyclerView and its context menus.
 */
package com.mivorio.dev278432.app601131;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part for the tests that open Audio147061: AudioService is the default binder and
 * AudioCacheService binds for its START intent, started services get their intents, external
 * storage is mounted, each media source is a 2 s track, and the remote host serves stubs/www on
 * this machine (under /slow/ a file's second half waits for release; the path in missing is a 404).
 */
@RunWith(RobolectricTestRunner.class) @Config(qualifiers = "h1200dp")
public abstract class Audio147061Harness {
  final Application app = RuntimeEnvironment.getApplication();
  /**
   * Holds /slow/ responses between their two halves; close counts it down so a blocked server
   * thread can finish before the server stops.
   */
  final CountDownLatch release = new CountDownLatch(1);
  /**
   * Server threads add request paths while the test thread reads them, hence a copy-on-write list.
   */
  final List<String> hits = new CopyOnWriteArrayList<>();
  /**
   * Class names of services delivered by await, in order; only the test thread touches it.
   */
  final List<String> started = new ArrayList<>();
  /**
   * One controller per class name, so repeated starts and the binders set in open all reach the
   * same instance.
   */
  final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  /**
   * A request path the server answers with 404 even when its file exists.
   */
  String missing = "";
  String host;
  HttpServer server;
  ActivityController<Audio147061> controller;
  Audio147061 screen;
  AudioService player;
  AudioCacheService cache;

  @Before public void open() throws Exception {
    // Port 0 lets the system pick a free port; the second 0 takes the default backlog.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::serve);
    server.start();
    host = "http://127.0.0.1:" + server.getAddress().getPort();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Every data source reports 2000 ms with no preparation delay, so a prepare completes as soon
    // as the looper runs.
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    // The services are created before the screen, so the bind the screen makes while opening finds
    // a registered binder.
    player = (AudioService) service(AudioService.class.getName()).get();
    cache = (AudioCacheService) service(AudioCacheService.class.getName()).get();
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
    // This binder answers only a bind whose intent equals this START intent aimed at
    // AudioCacheService.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(
        "com.mivorio.dev278432.app601131.AudioCache.action.START", null, app, AudioCacheService.class),
        new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    controller = Robolectric.buildActivity(Audio147061.class).setup().visible();
    screen = controller.get();
    pump();
  }

  @After public void close() {
    // Counted down first so that any /slow/ response still blocked can complete.
    release.countDown();
    controller.pause().stop().destroy();
    // Services left alive keep their receivers in the static LocalBroadcastManager for later tests.
    for (ServiceController<? extends Service> s : services.values()) s.destroy();
    server.stop(0);
    DataSource.reset();
  }

  private void serve(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    hits.add(path);
    // The /slow/ prefix only selects the held path and is stripped to find the file, so
    // /slow/audio/remote_track.wav serves stubs/www/audio/remote_track.wav.
    File file = new File("stubs/www" + path.replaceFirst("^/slow/", "/"));
    if (!file.isFile() || path.equals(missing)) {
      ex.sendResponseHeaders(404, -1);
      ex.close();
      return;
    }
    byte[] data = Files.readAllBytes(file.toPath());
    // The full length is declared up front, so a client sees a partial body while the second half
    // is held.
    ex.sendResponseHeaders(200, data.length);
    try (OutputStream out = ex.getResponseBody()) {
      // For a 10-byte file this sends bytes 0 to 4, flushes, then sends 5 to 9; for 11 bytes the
      // halves are 5 and 6.
      out.write(data, 0, data.length / 2);
      out.flush();
      // Blocks only this server thread, until the test or close counts release down.
      if (path.startsWith("/slow/")) release.await();
      out.write(data, data.length / 2, data.length - data.length / 2);
    } catch (InterruptedException e) {
      throw new IOException(e);
    }
  }

  ServiceController<? extends Service> service(String cls) throws ClassNotFoundException {
    if (!services.containsKey(cls)) {
      services.put(cls, Robolectric.buildService(Class.forName(cls).asSubclass(Service.class)).create());
    }
    return services.get(cls);
  }

  /** Runs the main looper and hands the started services their intents, until done holds. */
  void await(BooleanSupplier done) throws Exception {
    // At most 3000 rounds with a 10 ms sleep each, about 30 s plus looper time, before failing.
    for (int n = 0; n < 3000; n++) {
      shadowOf(Looper.getMainLooper()).idle();
      // Drains every queued start, idling after each one, since a start command may post work or
      // start further services.
      for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
        started.add(i.getComponent().getClassName());
        // The round number plus one is used as the start id, so ids begin at 1 and all starts in
        // one round share an id.
        service(i.getComponent().getClassName()).withIntent(i).startCommand(0, n + 1);
      }
      // Checked after the drain, so even a condition that already holds gets one idle pass first.
      if (done.getAsBoolean()) return;
      Thread.sleep(10);
    }
    fail("timed out");
  }

  void pump() throws Exception {
    await(() -> true);
  }

  RecyclerView list() {
    return screen.findViewById(R.id.recycler);
  }

  View row(int i) {
    // The holder is null for a row that is not laid out, and the test then ends with a
    // NullPointerException.
    return list().findViewHolderForAdapterPosition(i).itemView;
  }

  AudioItem track(int i) {
    return (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(i);
  }

  String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  /** Long-presses the row and picks its context menu entry with that title. */
  void choose(int row, String title) throws Exception {
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    row(row).createContextMenu(menu);
    MenuItem found = null;
    // If two entries share a title, the last one wins.
    for (int i = 0; i < menu.size(); i++) if (title.equals(menu.getItem(i).getTitle().toString())) found = menu.getItem(i);
    assertNotNull(title, found);
    // The item goes straight to the activity's handler, then pump delivers any service start it
    // made.
    screen.onContextItemSelected(found);
    pump();
  }

  /** Picks "Track info" on the row and returns the dialog shown once the fetch is done. */
  Dialog trackInfo(int row) throws Exception {
    choose(row, "Track info");
    // Returns once the screen has cleared trackInfoTask, taking whichever dialog was shown last.
    await(() -> screen.trackInfoTask == null);
    return ShadowDialog.getLatestDialog();
  }
}
