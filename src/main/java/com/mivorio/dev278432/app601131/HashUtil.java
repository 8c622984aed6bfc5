package com.mivorio.dev278432.app601131;

import java.util.Arrays;

/** Folds field values into a running hash code, matching the field checks in equals. */
final class HashUtil {
  private HashUtil() {
  }

  static int hash(final int hash, final int value) {
    return hash * 31 + value;
  }

  static int hash(final int hash, final Object[] values) {
    return hash * 31 + Arrays.hashCode(values);
  }
}
