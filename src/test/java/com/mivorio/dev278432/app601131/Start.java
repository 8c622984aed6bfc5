package com.mivorio.dev278432.app601131;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in Robolectric (the host here): shows the launcher, and with -Dtap=<label> taps
 * that row and shows what opened. Run by `mvn -B -ntp -q test -Dtest=Start`; skipped by `mvn test`.
 * -Dthen="row:1,click:pause,menu:stop,context:3:download,wait:2000" then acts on the opened screen
 * as a person would (ids by resource name) and shows it again. The host's part: started services
 * get their intents, bound services their binders, and each media data source plays for 30 s.
 */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  @Test public void start() throws Exception {
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(30000, 0));
    for (String name : new String[] {"AudioService", "AudioCacheService"}) bindable(name);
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
        screen.onContextItemSelected(menu.findItem(id(screen, a[2])));
      } else if (a[0].equals("wait")) Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(a[1])));
      pump();
    }
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) texts(dialog.getWindow().getDecorView());
    if (ShadowToast.getLatestToast() != null) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
    System.out.println("[" + title(screen) + "]");
    texts(screen.getWindow().getDecorView());
    shot(screen, "target/start-" + tap + "-then.png");
  }

  static final Map<String, Service> services = new HashMap<>();

  /** Hands bindService the binder of the named service of the app, if the build has it. */
  static void bindable(String name) throws Exception {
    Class<?> cls;
    try { cls = Class.forName(Start.class.getPackage().getName() + "." + name); } catch (ClassNotFoundException e) { return; }
    Service s = service(cls.getName());
    Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
        new ComponentName(RuntimeEnvironment.getApplication(), cls.getName()), s.onBind(null));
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

  static View row(Activity a, int i) {
    return ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(i).itemView;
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
