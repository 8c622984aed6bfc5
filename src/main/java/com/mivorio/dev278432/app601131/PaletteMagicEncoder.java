/*
 * Wraps another palette encoder so each encoded palette is preceded by a single zero byte, which
 * PaletteResourceDecoder reads to tell a stored palette from raw image data. An IOException from
 * that byte write or from the wrapped encoder is turned into a false result.
 */
package com.mivorio.dev278432.app601131;

import java.io.IOException;
import java.io.OutputStream;

public class PaletteMagicEncoder
    implements com.bumptech.glide.load.ResourceEncoder {

  private final com.bumptech.glide.load.ResourceEncoder<android.support.v7.graphics.Palette> paletteEncoder;

  public PaletteMagicEncoder(com.bumptech.glide.load.ResourceEncoder<android.support.v7.graphics.Palette> paletteEncoder) {
    this.paletteEncoder = paletteEncoder;
  }

  private boolean encodeWithMagic(final com.bumptech.glide.load.engine.Resource<android.support.v7.graphics.Palette> toEncode,
      final OutputStream os) {
    try {
      // The zero marker has to come first, because the decoder peeks one byte and treats any
      // nonzero first byte as image data.
      os.write(0);
      return paletteEncoder.encode(
          toEncode,
          os);
    } catch (final IOException e) {
      return false;
    }
  }

  @Override
  public final String getId() {
    // The id is the class's simple name, so it is the same for every instance whatever encoder is
    // wrapped.
    return PaletteMagicEncoder.class.getSimpleName();
  }

  @Override
  public final boolean encode(Object data, OutputStream os) {
    //noinspection unchecked
    return encodeWithMagic((com.bumptech.glide.load.engine.Resource<android.support.v7.graphics.Palette>) data, os);
  }
}
