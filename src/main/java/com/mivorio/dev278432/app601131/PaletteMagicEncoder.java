package com.mivorio.dev278432.app601131;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a zero marker byte before delegating, so PaletteResourceDecoder can tell stored palettes
 * apart from image data.
 */
public class PaletteMagicEncoder
    implements com.bumptech.glide.load.f {

  private final com.bumptech.glide.load.f<android.support.v7.d.b> paletteEncoder;

  public PaletteMagicEncoder(com.bumptech.glide.load.f<android.support.v7.d.b> paletteEncoder) {
    this.paletteEncoder = paletteEncoder;
  }

  private boolean encodeWithMagic(final com.bumptech.glide.load.b.l<android.support.v7.d.b> toEncode,
      final OutputStream os) {
    try {
      os.write(0);
      return paletteEncoder.a(
          toEncode,
          os);
    } catch (final IOException e) {
      // A failed write reports false instead of throwing.
      return false;
    }
  }

  @Override
  public final String a() {
    return PaletteMagicEncoder.class.getSimpleName();
  }

  @Override
  public final boolean a(Object data, OutputStream os) {
    //noinspection unchecked
    return encodeWithMagic((com.bumptech.glide.load.b.l<android.support.v7.d.b>) data, os);
  }
}
