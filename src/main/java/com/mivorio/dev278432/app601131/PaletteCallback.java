/*
 * Receives a generated palette; the second form also carries a view and an id for that view.
 */
package com.mivorio.dev278432.app601131;

import android.view.View;

public interface PaletteCallback {
  public void onPaletteReady(android.support.v7.graphics.Palette palette);
  public void onPaletteReady(android.support.v7.graphics.Palette palette, View view, int paletteViewId);
}
