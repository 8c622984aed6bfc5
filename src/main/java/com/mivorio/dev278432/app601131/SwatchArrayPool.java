/*
 * Pool of SwatchArray objects that all share one capacity. reset empties a returned array by
 * nulling its slots from size - 1 down to 0, leaving size at 0 so the array is reused empty.
 */
package com.mivorio.dev278432.app601131;

import android.support.v7.widget.RecyclerView;

public final class SwatchArrayPool extends ObjectPool {
  private int size;
  public RecyclerView.AdapterDataObserver observer;

  public SwatchArrayPool(final int size) {
    this.size = size;
  }
  @Override
  protected final Object create() {
    return new SwatchArray(size);
  }

  @Override
  protected final void reset(final Object object) {
    final SwatchArray s = (SwatchArray) object;
    // An array that never received a palette has no storage yet, so there is nothing to clear.
    if (s.palettes == null) {
      return;
    }
    while (s.size > 0) {
      s.palettes[--s.size] = null;
    }
  }

  @Override
  protected final Object[] newArray(final int length) {
    return new SwatchArray[length];
  }
}
