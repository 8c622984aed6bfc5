package com.mivorio.dev278432.app601131;

import android.support.v7.graphics.Palette;
import android.support.v7.graphics.Target;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class SerializablePalette implements Serializable {

  /**
   * Filled once, when the class loads, with the six standard android.support.v7.graphics.Target
   * entries and the two PaletteFilters entries, each keyed by keyFor.
   */
  private static final Map<String, android.support.v7.graphics.Target> targetsByKey = new HashMap<>();

  static {
    targetsByKey.put(keyFor(android.support.v7.graphics.Target.VIBRANT), android.support.v7.graphics.Target.VIBRANT);
    targetsByKey.put(keyFor(android.support.v7.graphics.Target.LIGHT_VIBRANT), android.support.v7.graphics.Target.LIGHT_VIBRANT);
    targetsByKey.put(keyFor(android.support.v7.graphics.Target.DARK_VIBRANT), android.support.v7.graphics.Target.DARK_VIBRANT);
    targetsByKey.put(keyFor(android.support.v7.graphics.Target.MUTED), android.support.v7.graphics.Target.MUTED);
    targetsByKey.put(keyFor(android.support.v7.graphics.Target.DARK_MUTED), android.support.v7.graphics.Target.DARK_MUTED);
    targetsByKey.put(keyFor(android.support.v7.graphics.Target.LIGHT_MUTED), android.support.v7.graphics.Target.LIGHT_MUTED);
    targetsByKey.put(keyFor(PaletteFilters.LIGHT), PaletteFilters.LIGHT);
    targetsByKey.put(keyFor(PaletteFilters.DARK), PaletteFilters.DARK);
  }

  /**
   * Joins the exclusive flag with the three weights and the lightness and saturation bounds,
   * separated by underscores; the weights are read population, lightness, then saturation. Two entries with equal values give the same key, and the later put replaces the
   * earlier one.
   */
  private static String keyFor(android.support.v7.graphics.Target target) {
    return target.isExclusive() + "_"
        + target.getPopulationWeight()
        + '_' + target.getLightnessWeight()
        + "_" + target.getMinimumLightness()
        + '_' + target.getTargetLightness()
        + "_" + target.getMaximumLightness()
        + '_' + target.getSaturationWeight()
        + "_" + target.getMinimumSaturation()
        + '_' + target.getTargetSaturation()
        + "_" + target.getMaximumSaturation();
  }

  transient android.support.v7.graphics.Palette palette;

  public SerializablePalette(android.support.v7.graphics.Palette palette) {
    this.palette = palette;
  }

  /** Palette is not Serializable: its swatches are written, then its targets by keyFor. */
  private void writeObject(ObjectOutputStream out) throws IOException {
    out.defaultWriteObject();
    out.writeInt(palette.getSwatches().size());
    for (Palette.Swatch swatch : palette.getSwatches()) {
      out.writeInt(swatch.getRgb());
      out.writeInt(swatch.getPopulation());
    }
    out.writeInt(palette.getTargets().size());
    for (Target target : palette.getTargets()) {
      out.writeUTF(keyFor(target));
    }
  }

  /** Scores the read swatches against the targets found again through targetsByKey. */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    final List<Palette.Swatch> swatches = new ArrayList<>();
    for (int n = in.readInt(); n > 0; n--) {
      swatches.add(new Palette.Swatch(in.readInt(), in.readInt()));
    }
    final Palette.Builder builder = new Palette.Builder(swatches).clearTargets();
    for (int n = in.readInt(); n > 0; n--) {
      final Target target = targetsByKey.get(in.readUTF());
      if (target != null) {
        builder.addTarget(target);
      }
    }
    palette = builder.generate();
  }
}
