package com.mivorio.dev278432.app601131;

import java.util.Arrays;

/**
 * Fixed-capacity store of palettes by index. The array is allocated on the first accepted put, and
 * size is one past the highest index that was given a non-null palette.
 */
public final class SwatchArray implements SwatchStore {
  android.support.v7.graphics.Palette[] palettes;
  int size;
  private int capacity;

  public SwatchArray() {
    this(10);
  }

  public SwatchArray(final int capacity) {
    this.capacity = capacity;
  }

  @Override
  public final android.support.v7.graphics.Palette getPalette(final int index) {
    // A read before any put, or at or past size, returns null rather than throwing.
    if (index < 0 || index >= size || palettes == null) {
      return null;
    }
    return palettes[index];
  }

  /**
   * the palettes represented by this cache will grow towards a capacity
   * */
  @Override
  public final void putPalette(final int index, final android.support.v7.graphics.Palette palette) {
    // An index outside zero to capacity minus one is ignored without error.
    if (index < 0 || index >= capacity) {
      return;
    }
    if (palettes == null) {
      palettes = new android.support.v7.graphics.Palette[capacity];
    }
    palettes[index] = palette;
    // Storing null never shrinks size, so slots below size may read back as null.
    if (palette != null && index >= size) {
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
        Arrays.equals(palettes, other.palettes);
  }

  @Override
  public final int hashCode() {
    int _hash = 23;
    _hash = HashUtil.hash(_hash, size);
    _hash = HashUtil.hash(_hash, palettes);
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
      if (palettes[i] == null) {
        _string += i + ":null";
      } else {
        _string += i + ":" + palettes[i].toString();
      }
    }
    _string += "}";
    return _string;
  }

}
