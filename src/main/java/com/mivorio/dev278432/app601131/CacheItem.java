package com.mivorio.dev278432.app601131;

import android.content.Context;

/**
 * A track's entry in the download cache.
 */
public final class CacheItem {

  /**
   * Where a track stands in the cache; the label is the text of a row's status line.
   */
  public enum CacheState {
    PAUSED(R.string.status_paused),
    STOPPED(R.string.status_stopped),
    READY(R.string.status_ready),
    ERROR(R.string.status_error),
    CANCELLED(R.string.status_cancelled);

    private final int labelResId;

    CacheState(int labelResId) {
      this.labelResId = labelResId;
    }

    public String getLabel(Context context) {
      return context.getString(labelResId);
    }
  }
}
