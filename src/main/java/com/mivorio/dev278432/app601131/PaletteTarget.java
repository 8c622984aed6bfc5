package com.mivorio.dev278432.app601131;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.f.b.a;

public final class PaletteTarget extends a {

  PaletteCallback listener;

  public PaletteTarget(final PaletteCallback listener) {
    // Both sizes are Integer.MIN_VALUE, the value Glide uses for Target.SIZE_ORIGINAL, so the size
    // check accepts them.
    this(listener, Integer.MIN_VALUE, Integer.MIN_VALUE);
  }

  private PaletteTarget(final PaletteCallback listener, final int width, final int height) {
    super();
    this.listener = listener;
    this.targetWidth = width;
    this.targetHeight = height;
  }

  private final int targetWidth;
  private final int targetHeight;

  @Override
  public final void a(final Drawable placeholder) {
    super.a(placeholder);
  }

  @Override
  public final void a(final com.bumptech.glide.f.b.g cb) {
    // Throws before calling cb if the check on targetWidth and targetHeight fails. The message
    // lists the accepted values.
    if (!com.bumptech.glide.h.h.a(targetWidth, targetHeight)) {
      throw new IllegalArgumentException("Width and height must both be > 0 or Target#SIZE_ORIGINAL,"
          + " but given width: " + targetWidth + " and height: " + targetHeight + ", either"
          + " provide dimensions in the constructor or call override()");
    }

    cb.a(targetWidth, targetHeight);
  }

  @Override
  public final void a(final Exception e, final Drawable errorDrawable) {
    super.a(e, errorDrawable);
  }

  @Override
  public final void a(final Object resource, final com.bumptech.glide.f.a.c glideAnimation) {
    final android.support.v7.d.b p = (android.support.v7.d.b) resource;

    // A null listener drops the result. Only the one-argument callback is ever called here.
    if (listener != null) {
      listener.onPaletteReady(p);
    }
  }
}
