package com.mivorio.dev278432.app601131;

/**
 * Keeps released objects for reuse: acquire hands out a kept one or creates one, release resets
 * an object and keeps it.
 */
public abstract class ObjectPool {
  private Object[] free;
  private int count;

  protected abstract Object create();

  protected abstract void reset(Object object);

  protected abstract Object[] newArray(int length);

  public final synchronized Object acquire() {
    if (count == 0) {
      return create();
    }
    final Object object = free[--count];
    free[count] = null;
    return object;
  }

  public final synchronized void release(final Object object) {
    reset(object);
    if (free == null || count == free.length) {
      final Object[] grown = newArray(count * 2 + 4);
      if (free != null) {
        System.arraycopy(free, 0, grown, 0, count);
      }
      free = grown;
    }
    free[count++] = object;
  }
}
