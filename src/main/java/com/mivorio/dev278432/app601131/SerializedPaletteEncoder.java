/*
 * Writes a palette into a cache stream by wrapping it in SerializablePalette and serializing that
 * object through an ObjectOutputStream.
 */
package com.mivorio.dev278432.app601131;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class SerializedPaletteEncoder
    implements com.bumptech.glide.load.ResourceEncoder {

  private static boolean encodeSerialized(final com.bumptech.glide.load.engine.Resource<android.support.v7.graphics.Palette> toEncode,
      final OutputStream os) {
    final SerializablePalette sp = new SerializablePalette(toEncode.get());
    try {
      final ObjectOutputStream oos = new ObjectOutputStream(os);
      oos.writeObject(sp);
      // Flushing pushes the object stream's buffered bytes into os. The stream is not closed, so
      // os stays with its owner.
      oos.flush();
      return true;
    } catch (final IOException e) {
      // A write failure is reported as false rather than thrown.
      return false;
    }
  }

  @Override
  public final String getId() {
    return SerializedPaletteEncoder.class.getSimpleName();
  }

  @Override
  public final boolean encode(Object data, OutputStream os) {
    //noinspection unchecked
    return encodeSerialized((com.bumptech.glide.load.engine.Resource<android.support.v7.graphics.Palette>) data, os);
  }
}
