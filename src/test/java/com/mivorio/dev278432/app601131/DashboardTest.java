/*
 * Checks the Dashboard000 launcher list: its first two entries, that tapping a row starts the
 * matching screen, that the Market105050 row starts an ACTION_VIEW intent, and that home on
 * About54332 returns to the dashboard and finishes.
 */
package com.mivorio.dev278432.app601131;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
  /**
   * JUnit creates a new instance for each test, so each test gets a fresh activity.
   */
  private final Dashboard000 home = Robolectric.buildActivity(Dashboard000.class).setup().get();
  private final ListView list = (ListView) home.findViewById(R.id.list);

  private Intent tap(int pos) {
    // The position also serves as the row id, and no view is passed.
    list.performItemClick(null, pos, pos);
    // Returns null if the tap started nothing.
    return Shadows.shadowOf(home).getNextStartedActivity();
  }

  @Test public void listsTheScreens() {
    assertEquals(home.getString(R.string.About54332_activity_title), list.getItemAtPosition(0));
    assertEquals(home.getString(R.string.Contact27583_activity_title), list.getItemAtPosition(1));
  }

  @Test public void tapOpensTheScreen() {
    assertEquals(Contact27583.class.getName(), tap(1).getComponent().getClassName());
  }

  @Test public void marketRowOpensTheStore() {
    // The market row's position comes from launcher_classes; a missing entry gives -1.
    int market = Arrays.asList(home.getResources().getStringArray(R.array.launcher_classes)).indexOf("Market105050");
    assertEquals(Intent.ACTION_VIEW, tap(market).getAction());
  }

  @Test public void homeGoesToTheLauncher() {
    About54332 about = Robolectric.buildActivity(About54332.class).setup().get();
    Shadows.shadowOf(about).clickMenuItem(android.R.id.home);
    Intent up = Shadows.shadowOf(about).getNextStartedActivity();
    assertEquals(Dashboard000.class.getName(), up.getComponent().getClassName());
    assertTrue(about.isFinishing());
  }
}
