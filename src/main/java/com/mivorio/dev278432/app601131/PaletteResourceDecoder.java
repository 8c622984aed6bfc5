/*
 * Decodes a cache stream into a Palette and accepts two layouts: a stream whose first byte is zero
 * holds a palette written by PaletteMagicEncoder, and anything else is treated as an image. The
 * first byte is peeked with mark/reset. Image data goes to the injected bitmap decoder, and a
 * palette is generated from that bitmap with the six standard targets plus the two PaletteFilters
 * targets. Marked data has its zero byte consumed and is handed to the injected palette decoder.
 */
package com.mivorio.dev278432.app601131;

import android.graphics.Bitmap;
import android.support.v7.graphics.Target;

import com.bumptech.glide.load.resource.SimpleResource;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

public class PaletteResourceDecoder
    implements com.bumptech.glide.load.ResourceDecoder {

  private final com.bumptech.glide.load.ResourceDecoder<InputStream, android.support.v7.graphics.Palette> paletteDecoder;
  private final com.bumptech.glide.load.ResourceDecoder<InputStream, Bitmap> bitmapDecoder;

  public PaletteResourceDecoder(com.bumptech.glide.load.ResourceDecoder<InputStream, android.support.v7.graphics.Palette> paletteDecoder,
      com.bumptech.glide.load.ResourceDecoder<InputStream, Bitmap> bitmapDecoder) {
    this.paletteDecoder = paletteDecoder;
    this.bitmapDecoder = bitmapDecoder;
  }

  private com.bumptech.glide.load.engine.Resource<android.support.v7.graphics.Palette> decodePalette(
      final InputStream inputStream,
      final int width,
      final int height) throws IOException {
    InputStream is = inputStream;
    // Peeking needs mark/reset. A BufferedInputStream supplies it when the source stream does not.
    if (!is.markSupported()) {
      is = new BufferedInputStream(is);
    }

    if (!is.markSupported()) {
      throw new IllegalArgumentException("Cannot peek");
    }

    // A read limit of 1 covers the single byte read before reset.
    is.mark(1);

    final int magic = is.read();
    is.reset();
    // Any nonzero value, including -1 from an empty stream, selects the image path. Because of the
    // reset, the bitmap decoder still sees the stream from its first byte.
    if (magic != 0) {
      final com.bumptech.glide.load.engine.Resource<Bitmap> bitmapResource = bitmapDecoder.decode(
          is,
          width,
          height);

      try {
        android.support.v7.graphics.Palette palette =
            new android.support.v7.graphics.Palette.Builder(bitmapResource.get())
                .clearTargets()
                .addTarget(Target.LIGHT_VIBRANT)
                .addTarget(Target.VIBRANT)
                .addTarget(Target.DARK_VIBRANT)
                .addTarget(Target.LIGHT_MUTED)
                .addTarget(Target.MUTED)
                .addTarget(Target.DARK_MUTED)
                .addTarget(PaletteFilters.LIGHT)
                .addTarget(PaletteFilters.DARK)
                .generate();

        // If the first build's list is empty, a second builder with the same targets is built
        // after its filters are cleared.
        if (Collections.unmodifiableList(palette.getSwatches()).isEmpty()) {
          final android.support.v7.graphics.Palette.Builder builder = new android.support.v7.graphics.Palette.Builder(bitmapResource.get())
              .clearTargets()
              .addTarget(Target.LIGHT_VIBRANT)
              .addTarget(Target.VIBRANT)
              .addTarget(Target.DARK_VIBRANT)
              .addTarget(Target.LIGHT_MUTED)
              .addTarget(Target.MUTED)
              .addTarget(Target.DARK_MUTED)
              .addTarget(PaletteFilters.LIGHT)
              .addTarget(PaletteFilters.DARK);
          builder.clearFilters();
          palette = builder.generate();
        }
        return new SimpleResource<>(palette);
      } finally {
        // The bitmap is only needed to compute the palette, so it is recycled in finally whether
        // generation returns or throws.
        bitmapResource.recycle();
      }
    }
    // The peeked byte was zero here. This read consumes it so the palette decoder starts at the
    // encoded palette itself.
    final int readMagic = is.read();
    if (readMagic != 0) {
      throw new IOException("Cannot read palette magic.");
    }
    return paletteDecoder.decode(
        is,
        width,
        height);
  }

  @Override
  public final com.bumptech.glide.load.engine.Resource<android.support.v7.graphics.Palette> decode(Object source,
      int width,
      int height) throws IOException {
    // The source is cast to InputStream, so a source of any other type fails with
    // ClassCastException.
    return decodePalette(
        (InputStream) source,
        width,
        height);
  }

  @Override
  public final String getId() {
    return PaletteResourceDecoder.class
        .getSimpleName();
  }
}
