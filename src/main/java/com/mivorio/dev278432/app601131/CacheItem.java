package com.mivorio.dev278432.app601131;

import android.content.Context;

/**
 * A track's entry in the download cache.
 */
public final class CacheItem {

  public CacheState state = CacheState.NONE;
  /** The cached file's name in the cache directory; "" when there is none. */
  public String fileName = "";
  /** The file is fully downloaded and kept (AudioCacheMap.setPinned). */
  public boolean downloaded;
  /** The saved playback position in milliseconds. */
  public int progress;

  /**
   * The entry of a track the cache does not hold.
   */
  public static CacheItem empty() {
    return new CacheItem();
  }

  /**
   * Where a track stands in the cache; the label is the text of a row's status line.
   */
  public enum CacheState {
    NONE(R.string.status_none),
    QUEUED(R.string.status_queued),
    DOWNLOADING(R.string.status_downloading),
    DOWNLOADED(R.string.status_downloaded),
    PLAYING(R.string.status_playing),
    STREAMING(R.string.status_streaming),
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
