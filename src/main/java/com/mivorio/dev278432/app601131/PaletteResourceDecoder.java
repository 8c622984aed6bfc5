package com.mivorio.dev278432.app601131;

import android.graphics.Bitmap;

import com.bumptech.glide.load.resource.c_2;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

/**
 * Glide decoder for two kinds of input: an image, from which a palette is built, or a stream
 * written by PaletteMagicEncoder. A leading zero byte tells them apart.
 */
public class PaletteResourceDecoder
    implements com.bumptech.glide.load.e {

  private final com.bumptech.glide.load.e<InputStream, android.support.v7.d.b> paletteDecoder;
  private final com.bumptech.glide.load.e<InputStream, Bitmap> bitmapDecoder;

  public PaletteResourceDecoder(com.bumptech.glide.load.e<InputStream, android.support.v7.d.b> paletteDecoder,
      com.bumptech.glide.load.e<InputStream, Bitmap> bitmapDecoder) {
    this.paletteDecoder = paletteDecoder;
    this.bitmapDecoder = bitmapDecoder;
  }

  private com.bumptech.glide.load.b.l<android.support.v7.d.b> decodePalette(
      final InputStream inputStream,
      final int width,
      final int height) throws IOException {
    InputStream is = inputStream;
    // Peeking at the first byte needs mark/reset. BufferedInputStream adds that support when the
    // source lacks it.
    if (!is.markSupported()) {
      is = new BufferedInputStream(is);
    }

    if (!is.markSupported()) {
      throw new IllegalArgumentException("Cannot peek");
    }

    is.mark(1);

    final int magic = is.read();
    // Reset puts the peeked byte back, so the bitmap decoder reads the stream from its start.
    is.reset();
    // Any nonzero first byte, including -1 for an empty stream, takes the image path. A zero byte
    // means a stored palette follows.
    if (magic != 0) {
      final com.bumptech.glide.load.b.l<Bitmap> bitmapResource = bitmapDecoder.a(
          is,
          width,
          height);

      try {
        android.support.v7.d.b palette =
            new android.support.v7.d.b.a(bitmapResource.a())
                .a()
                .a(PaletteFilters.FILTER_1)
                .a(PaletteFilters.FILTER_2)
                .a(PaletteFilters.FILTER_3)
                .a(PaletteFilters.FILTER_4)
                .a(PaletteFilters.FILTER_5)
                .a(PaletteFilters.FILTER_6)
                .a(PaletteFilters.FILTER_7)
                .a(PaletteFilters.FILTER_8)
                .b();

        // If the first build's list is empty, a second builder with the same filters is built
        // after its list a is cleared.
        if (Collections.unmodifiableList(palette.a).isEmpty()) {
          final android.support.v7.d.b.a builder = new android.support.v7.d.b.a(bitmapResource.a())
              .a()
              .a(PaletteFilters.FILTER_1)
              .a(PaletteFilters.FILTER_2)
              .a(PaletteFilters.FILTER_3)
              .a(PaletteFilters.FILTER_4)
              .a(PaletteFilters.FILTER_5)
              .a(PaletteFilters.FILTER_6)
              .a(PaletteFilters.FILTER_7)
              .a(PaletteFilters.FILTER_8);
          builder.a.clear();
          palette = builder.b();
        }
        return new c_2<>(palette);
      } finally {
        // The bitmap resource is released on every path, including when building throws.
        bitmapResource.c();
      }
    }
    // Consumes the zero marker so the wrapped decoder starts at the encoded palette.
    final int readMagic = is.read();
    if (readMagic != 0) {
      throw new IOException("Cannot read palette magic.");
    }
    return paletteDecoder.a(
        is,
        width,
        height);
  }

  @Override
  public final com.bumptech.glide.load.b.l<android.support.v7.d.b> a(Object source,
      int width,
      int height) throws IOException {
    return decodePalette(
        (InputStream) source,
        width,
        height);
  }

  @Override
  public final String a() {
    return PaletteResourceDecoder.class
        .getSimpleName();
  }
}
