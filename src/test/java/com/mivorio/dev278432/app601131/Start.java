package com.mivorio.dev278432.app601131;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.FakeMediaProvider;

/**
 * The app's start in Robolectric (the host here): shows the launcher, and with -Dtap=<label> taps
 * that row and shows what opened. Run by `mvn -B -ntp -q test -Dtest=Start`; skipped by `mvn test`.
 * -Dthen="row:1,click:pause,menu:stop,context:3:download,wait:2000" then acts on the opened screen
 * as a person would (ids by resource name; a context item also by its group number, as in
 * context:3:12) and shows it again; "open" goes on in the screen the last step started (a podcast
 * episode). The host's part: started services get their intents, bound
 * services their binders, external storage is mounted, the storage permission granted, each media
 * data source plays for 30 s, and bundled files and the stand-in host's (stubs/www/) have their tags.
 */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  @Test public void start() throws Exception {
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(30000, 0));
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // The media store, and the user's "allow" to the storage permission request.
    Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
    Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    tags(RuntimeEnvironment.getApplication().getAssets(), "");
    remoteTags(new File("stubs/www"), "http://127.0.0.1:8000/");
    bindable("AudioService", null);
    bindable("AudioCacheService", "com.mivorio.dev278432.app601131.AudioCache.action.START");
    Dashboard000 home = Robolectric.buildActivity(Dashboard000.class).setup().visible().get();
    System.out.println("[" + title(home) + "]");
    ListView list = (ListView) home.findViewById(R.id.list);
    int pos = -1;
    String tap = System.getProperty("tap", "");
    for (int i = 0; i < list.getCount(); i++) {
      String label = String.valueOf(list.getItemAtPosition(i));
      System.out.println("  " + label);
      if (pos < 0 && !tap.isEmpty() && label.toLowerCase().startsWith(tap.toLowerCase())) pos = i;
    }
    shot(home, "target/start.png");
    if (tap.isEmpty()) return;
    if (pos < 0) { System.out.println("no row " + tap); return; }
    System.out.println("tap: " + list.getItemAtPosition(pos));
    list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getItemIdAtPosition(pos));
    Intent next = Shadows.shadowOf(home.getApplication()).getNextStartedActivity();
    if (next == null) { System.out.println("nothing started"); return; }
    if (next.getComponent() == null || !next.getComponent().getPackageName().equals(home.getPackageName())) {
      System.out.println("intent: " + next.getAction() + " " + next.getData());
      return;
    }
    Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
    Activity screen = Robolectric.buildActivity(cls, next).setup().visible().get();
    pump();
    System.out.println("[" + title(screen) + "]");
    texts(screen.getWindow().getDecorView());
    shot(screen, "target/start-" + tap + ".png");
    String then = System.getProperty("then", "");
    if (then.isEmpty()) return;
    for (String step : then.split(",")) {
      String[] a = step.split(":");
      System.out.println("> " + step);
      if (a[0].equals("row")) row(screen, Integer.parseInt(a[1])).performClick();
      else if (a[0].equals("click")) screen.findViewById(id(screen, a[1])).performClick();
      else if (a[0].equals("menu")) Shadows.shadowOf(screen).clickMenuItem(id(screen, a[1]));
      else if (a[0].equals("context")) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, Integer.parseInt(a[1])).createContextMenu(menu);
        MenuItem item = null;
        for (int k = 0; k < menu.size(); k++) if (a[2].equals("" + menu.getItem(k).getGroupId())) item = menu.getItem(k);
        if (item == null && id(screen, a[2]) != 0) item = menu.findItem(id(screen, a[2]));
        if (item != null) screen.onContextItemSelected(item); else System.out.println("  no such item: " + a[2]);
      } else if (a[0].equals("wait")) Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(a[1])));
      else if (a[0].equals("open")) {
        Intent i = Shadows.shadowOf(screen).getNextStartedActivity();
        screen = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().visible().get();
        System.out.println("[" + title(screen) + "]");
        texts(screen.getWindow().getDecorView());
      }
      pump();
    }
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) texts(dialog.getWindow().getDecorView());
    if (ShadowToast.getLatestToast() != null) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
    for (Intent i; (i = Shadows.shadowOf(screen).getNextStartedActivity()) != null; ) {
      Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT);
      System.out.println("  started: " + i.getAction() + (inner != null ? " " + inner.getAction() + " " + inner.getExtras() : ""));
    }
    System.out.println("[" + title(screen) + "]");
    texts(screen.getWindow().getDecorView());
    shot(screen, "target/start-" + tap + "-then.png");
  }

  static final Map<String, Service> services = new HashMap<>();

  /**
   * Hands bindService the binder of the named service of the app, if the build has it: for an
   * intent with that action, or, with none, for every other binding (one default binder).
   */
  static void bindable(String name, String action) throws Exception {
    Class<?> cls;
    try { cls = Class.forName(Start.class.getPackage().getName() + "." + name); } catch (ClassNotFoundException e) { return; }
    Service s = service(cls.getName());
    ComponentName c = new ComponentName(RuntimeEnvironment.getApplication(), cls.getName());
    if (action == null) Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(c, s.onBind(null));
    else Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
        new Intent(action).setComponent(c), c, s.onBind(null));
  }

  /** The host's media tags: each bundled .ogg file's Vorbis comments, for the metadata retriever. */
  static void tags(AssetManager assets, String dir) throws Exception {
    for (String name : assets.list(dir)) {
      String path = dir.isEmpty() ? name : dir + "/" + name;
      if (!name.endsWith(".ogg")) { tags(assets, path); continue; }
      byte[] data;
      try (InputStream in = assets.open(path)) { data = in.readAllBytes(); }
      comments(data, DataSource.toDataSource("asset@" + assets.openFd(path).getStartOffset()));
    }
  }

  /**
   * The remote files' tags: each .ogg file under dir (stubs/www/), fetched from the stand-in host
   * at its URL; where the fetch fails, the retriever fails for that URL, as the platform's does.
   */
  static void remoteTags(File dir, String url) {
    for (File f : dir.listFiles()) {
      String u = url + f.getName();
      if (f.isDirectory()) { remoteTags(f, u + "/"); continue; }
      if (!f.getName().endsWith(".ogg")) continue;
      DataSource ds = DataSource.toDataSource(u, new HashMap<String, String>());
      byte[] data;
      try (InputStream in = new URL(u).openStream()) { data = in.readAllBytes(); } catch (IOException e) {
        ShadowMediaMetadataRetriever.addException(ds, new IllegalArgumentException("setDataSource failed"));
        continue;
      }
      comments(data, ds);
    }
  }

  /** Registers an .ogg file's Vorbis comments (album, artist, title, year, genre) under its data source. */
  static void comments(byte[] data, DataSource ds) {
    int at = new String(data, StandardCharsets.ISO_8859_1).indexOf("\3vorbis");
    if (at < 0) return;
    ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    b.position(at + 7);
    b.position(b.position() + 4 + b.getInt(b.position()));
    for (int n = b.getInt(); n > 0; n--) {
      byte[] c = new byte[b.getInt()];
      b.get(c);
      String[] kv = new String(c, StandardCharsets.UTF_8).split("=", 2);
      int key = Arrays.asList("ALBUM", "ARTIST", "TITLE", "YEAR", "GENRE").indexOf(kv[0].toUpperCase());
      if (key >= 0) ShadowMediaMetadataRetriever.addMetadata(ds, new int[] {1, 2, 7, 8, 6}[key], kv[1]);
    }
  }

  static Service service(String cls) throws Exception {
    if (!services.containsKey(cls)) services.put(cls, Robolectric.buildService(Class.forName(cls).asSubclass(Service.class)).create().get());
    return services.get(cls);
  }

  /** Runs the main looper and hands each started service its intent, until all is quiet. */
  static void pump() throws Exception {
    ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
    for (int quiet = 0; quiet < 5; ) {
      Shadows.shadowOf(Looper.getMainLooper()).idle();
      Intent i = app.getNextStartedService();
      if (i == null) { quiet++; Thread.sleep(50); continue; }
      quiet = 0;
      if (i.getComponent() != null) service(i.getComponent().getClassName()).onStartCommand(i, 0, 1);
    }
  }

  /** The list's row i, scrolled into view. */
  static View row(Activity a, int i) {
    RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
    list.scrollToPosition(i);
    Shadows.shadowOf(Looper.getMainLooper()).idle();
    return list.findViewHolderForAdapterPosition(i).itemView;
  }

  static int id(Activity a, String name) {
    return a.getResources().getIdentifier(name, "id", a.getPackageName());
  }

  static CharSequence title(Activity a) {
    Toolbar t = (Toolbar) a.findViewById(R.id.toolbar);
    return t != null ? t.getTitle() : a.getTitle();
  }

  static void texts(View v) {
    if (!v.isShown() || v instanceof Toolbar) return;
    if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("  " + ((TextView) v).getText());
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i));
  }

  static void shot(Activity a, String file) throws Exception {
    View v = a.getWindow().getDecorView();
    Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
    v.draw(new Canvas(b));
    try (FileOutputStream o = new FileOutputStream(file)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    System.out.println("saved " + file);
  }
}
