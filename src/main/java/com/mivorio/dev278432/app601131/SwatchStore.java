package com.mivorio.dev278432.app601131;

/**
 * Index-keyed swatch storage. SwatchArray answers null for unset or out-of-range indexes.
 */
public interface SwatchStore {
  android.support.v7.graphics.Palette getSwatch(final int index);
  void putSwatch(final int index, final android.support.v7.graphics.Palette swatch);
}
