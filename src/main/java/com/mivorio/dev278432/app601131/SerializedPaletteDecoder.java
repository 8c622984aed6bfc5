/*
 * Reads a palette back from a stream written by SerializedPaletteEncoder. Java deserialization
 * yields a SerializablePalette, whose readObject rebuilds the palette, and the palette is wrapped
 * in a SimpleResource. Width and height are ignored.
 */
package com.mivorio.dev278432.app601131;

import com.bumptech.glide.load.resource.SimpleResource;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class SerializedPaletteDecoder
    implements com.bumptech.glide.load.ResourceDecoder {

  private static com.bumptech.glide.load.engine.Resource<android.support.v7.graphics.Palette> decodeSerialized(final InputStream inputStream) throws IOException {
    try {
      final ObjectInputStream ois = new ObjectInputStream(inputStream);
      final SerializablePalette sp = (SerializablePalette) ois.readObject();
      return new SimpleResource<>(sp.palette);
    } catch (final Exception e) {
      throw new IOException("Cannot read palette", e);
    }
  }

  @Override
  public final com.bumptech.glide.load.engine.Resource<android.support.v7.graphics.Palette> decode(Object source,
      int width,
      int height) throws IOException {
    return decodeSerialized((InputStream) source);
  }

  @Override
  public final String getId() {
    return SerializedPaletteDecoder.class
        .getSimpleName();
  }
}
