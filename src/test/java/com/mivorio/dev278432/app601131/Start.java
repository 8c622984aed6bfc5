package com.mivorio.dev278432.app601131;

import android.app.Activity;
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
 */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  @Test public void start() throws Exception {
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
    System.out.println("[" + title(screen) + "]");
    texts(screen.getWindow().getDecorView());
    shot(screen, "target/start-" + tap + ".png");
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
