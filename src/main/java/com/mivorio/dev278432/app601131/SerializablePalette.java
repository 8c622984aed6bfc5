package com.mivorio.dev278432.app601131;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

final class SerializablePalette implements Serializable {

  /**
   * Filled once, when the class loads, with six android.support.v7.d.c entries and the eight
   * PaletteFilters entries, each keyed by keyFor.
   */
  private static final Map<String, android.support.v7.d.c> swatchKeys = new HashMap<>();

  static {
    swatchKeys.put(keyFor(android.support.v7.d.c.b), android.support.v7.d.c.b);
    swatchKeys.put(keyFor(android.support.v7.d.c.a), android.support.v7.d.c.a);
    swatchKeys.put(keyFor(android.support.v7.d.c.c), android.support.v7.d.c.c);
    swatchKeys.put(keyFor(android.support.v7.d.c.e), android.support.v7.d.c.e);
    swatchKeys.put(keyFor(android.support.v7.d.c.f), android.support.v7.d.c.f);
    swatchKeys.put(keyFor(android.support.v7.d.c.d), android.support.v7.d.c.d);
    swatchKeys.put(keyFor(PaletteFilters.FILTER_1), PaletteFilters.FILTER_1);
    swatchKeys.put(keyFor(PaletteFilters.FILTER_2), PaletteFilters.FILTER_2);
    swatchKeys.put(keyFor(PaletteFilters.FILTER_3), PaletteFilters.FILTER_3);
    swatchKeys.put(keyFor(PaletteFilters.FILTER_4), PaletteFilters.FILTER_4);
    swatchKeys.put(keyFor(PaletteFilters.FILTER_5), PaletteFilters.FILTER_5);
    swatchKeys.put(keyFor(PaletteFilters.FILTER_6), PaletteFilters.FILTER_6);
    swatchKeys.put(keyFor(PaletteFilters.FILTER_7), PaletteFilters.FILTER_7);
    swatchKeys.put(keyFor(PaletteFilters.FILTER_8), PaletteFilters.FILTER_8);
  }

  /**
   * Joins j with the three values each of i, h and g, separated by underscores; i is read in the
   * order 2, 1, 0. Two entries with equal values give the same key, and the later put replaces the
   * earlier one.
   */
  private static String keyFor(android.support.v7.d.c swatch) {
    return swatch.j + "_"
        + swatch.i[2]
        + '_' + swatch.i[1]
        + "_" + swatch.h[0]
        + '_' + swatch.h[1]
        + "_" + swatch.h[2]
        + '_' + swatch.i[0]
        + "_" + swatch.g[0]
        + '_' + swatch.g[1]
        + "_" + swatch.g[2];
  }

  android.support.v7.d.b palette;

  public SerializablePalette(android.support.v7.d.b palette) {
    this.palette = palette;
  }
}
