package com.mivorio.dev278432.app601131;

/** Field comparison for equals methods. */
final class Equality {
  private Equality() {
  }

  static boolean equal(final int a, final int b) {
    return a == b;
  }
}
