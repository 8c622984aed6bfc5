package com.mivorio.dev278432.app601131;

import java.util.Arrays;

/**
 * Fixed-capacity store of swatches by index. The array is allocated on the first accepted put, and
 * size is one past the highest index that was given a non-null swatch.
 */
public final class SwatchArray implements SwatchStore {
  android.support.v7.graphics.Palette[] swatches;
  int size;
  private int capacity;

  public SwatchArray() {
    this(10);
  }

  public SwatchArray(final int capacity) {
    this.capacity = capacity;
  }

  @Override
  public final android.support.v7.graphics.Palette getSwatch(final int index) {
    // A read before any put, or at or past size, returns null rather than throwing.
    if (index < 0 || index >= size || swatches == null) {
      return null;
    }
    return swatches[index];
  }

  /**
   * the palettes represented by this cache will grow towards a capacity
   * */
  @Override
  public final void putSwatch(final int index, final android.support.v7.graphics.Palette swatch) {
    // An index outside zero to capacity minus one is ignored without error.
    if (index < 0 || index >= capacity) {
      return;
    }
    if (swatches == null) {
      swatches = new android.support.v7.graphics.Palette[capacity];
    }
    swatches[index] = swatch;
    // Storing null never shrinks size, so slots below size may read back as null.
    if (swatch != null && index >= size) {
      size = index + 1;
    }
  }

  @Override
  public final boolean equals(final Object object) {
    if (object == this) {
      return true;
    }
    if (object == null) {
      return false;
    }

    if (!getClass().equals(object.getClass())) {
      return false;
    }

    final SwatchArray other = (SwatchArray) object;
    return Equality.equal(size, other.size) &&
        Arrays.equals(swatches, other.swatches);
  }

  @Override
  public final int hashCode() {
    int _hash = 23;
    _hash = HashUtil.hash(_hash, size);
    _hash = HashUtil.hash(_hash, swatches);
    return _hash;
  }

  @Override
  public final String toString() {
    String _string = getClass().getName();
    _string += "{";
    for (int i = 0; i < size; ++i) {
      if (i > 0) {
        _string += ", ";
      }
      if (swatches[i] == null) {
        _string += i + ":null";
      } else {
        _string += i + ":" + swatches[i].toString();
      }
    }
    _string += "}";
    return _string;
  }

}
