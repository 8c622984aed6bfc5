package com.mivorio.dev278432.app601131;

import android.support.v7.graphics.Target;

/**
 * The two targets PaletteResourceDecoder builds palettes for after the six standard ones: a light
 * and a dark one that accept any saturation.
 */
final class PaletteFilters {
  static final Target LIGHT = new Target.Builder()
      .setMinimumLightness(0.55f).setTargetLightness(0.74f).build();
  static final Target DARK = new Target.Builder()
      .setMaximumLightness(0.45f).setTargetLightness(0.26f).build();

  private PaletteFilters() {
  }
}
