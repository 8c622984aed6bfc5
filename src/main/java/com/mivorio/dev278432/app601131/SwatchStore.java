package com.mivorio.dev278432.app601131;

/**
 * Index-keyed palette storage. SwatchArray answers null for unset or out-of-range indexes.
 */
public interface SwatchStore {
  android.support.v7.graphics.Palette getPalette(final int index);
  void putPalette(final int index, final android.support.v7.graphics.Palette palette);
}
