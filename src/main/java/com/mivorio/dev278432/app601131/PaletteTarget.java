/*
 * Glide target that asks for the original image size and hands the loaded resource to a
 * PaletteCallback as a Palette. getSize reports the fixed dimensions chosen at construction.
 * onResourceReady casts the resource and calls the one-argument onPaletteReady. Load start and
 * failure are passed straight to BaseTarget.
 */
package com.mivorio.dev278432.app601131;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.BaseTarget;

public final class PaletteTarget extends BaseTarget {

  /**
   * May be null; a ready palette is then dropped without notice.
   */
  PaletteCallback listener;

  public PaletteTarget(final PaletteCallback listener) {
    // Both sizes are Target.SIZE_ORIGINAL, which the size check accepts.
    this(listener, SIZE_ORIGINAL, SIZE_ORIGINAL);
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
  public final void onLoadStarted(final Drawable placeholder) {
    super.onLoadStarted(placeholder);
  }

  @Override
  public final void getSize(final com.bumptech.glide.request.target.SizeReadyCallback cb) {
    // Only the private constructor can supply other dimensions, so negative or zero sizes can
    // reach this check only through that path.
    if (!com.bumptech.glide.util.Util.isValidDimensions(targetWidth, targetHeight)) {
      throw new IllegalArgumentException("Width and height must both be > 0 or Target#SIZE_ORIGINAL,"
          + " but given width: " + targetWidth + " and height: " + targetHeight + ", either"
          + " provide dimensions in the constructor or call override()");
    }

    cb.onSizeReady(targetWidth, targetHeight);
  }

  @Override
  public final void onLoadFailed(final Exception e, final Drawable errorDrawable) {
    super.onLoadFailed(e, errorDrawable);
  }

  @Override
  public final void onResourceReady(final Object resource, final com.bumptech.glide.request.animation.GlideAnimation glideAnimation) {
    // The cast relies on the request's decoders producing a Palette. Any other resource type
    // throws ClassCastException here.
    final android.support.v7.graphics.Palette p = (android.support.v7.graphics.Palette) resource;

    if (listener != null) {
      listener.onPaletteReady(p);
    }
  }
}
