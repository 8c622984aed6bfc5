package com.mivorio.dev278432.app601131;

import android.support.v7.graphics.Target;

/**
 * The eight targets PaletteResourceDecoder builds palettes for: the six standard ones, then a light
 * and a dark one that accept any saturation.
 */
final class PaletteFilters {
  static final Target FILTER_1 = Target.LIGHT_VIBRANT;
  static final Target FILTER_2 = Target.VIBRANT;
  static final Target FILTER_3 = Target.DARK_VIBRANT;
  static final Target FILTER_4 = Target.LIGHT_MUTED;
  static final Target FILTER_5 = Target.MUTED;
  static final Target FILTER_6 = Target.DARK_MUTED;
  static final Target FILTER_7 = new Target.Builder()
      .setMinimumLightness(0.55f).setTargetLightness(0.74f).build();
  static final Target FILTER_8 = new Target.Builder()
      .setMaximumLightness(0.45f).setTargetLightness(0.26f).build();

  private PaletteFilters() {
  }
}
