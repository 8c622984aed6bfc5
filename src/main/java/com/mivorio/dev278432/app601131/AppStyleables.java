package com.mivorio.dev278432.app601131;

/** Attribute arrays that views read under their own names; each is the app's R array. */
final class AppStyleables {
  static final class Styleable {
    static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
  }
}
