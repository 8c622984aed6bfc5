package com.mivorio.dev278432.app601131;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick repeatedly on the main thread until stopped; the screens use it to blink the
 * current time while paused.
 */
public final class Blinker {

  /**
   * Milliseconds between two ticks.
   */
  static final long INTERVAL = 500;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick;

  private final Runnable loop = new Runnable() {
    @Override
    public void run() {
      tick.run();
      handler.postDelayed(this, INTERVAL);
    }
  };

  public Blinker(Runnable tick) {
    this.tick = tick;
  }

  /**
   * Restarts the ticks, so calling it again while running keeps a single cycle.
   */
  public void start() {
    handler.removeCallbacks(loop);
    handler.postDelayed(loop, INTERVAL);
  }

  public void stop() {
    handler.removeCallbacks(loop);
  }
}
