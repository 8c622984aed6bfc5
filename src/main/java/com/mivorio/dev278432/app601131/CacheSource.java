package com.mivorio.dev278432.app601131;

/**
 * Gives the list rows the cache state and saved playback position of a track, keyed by its uri.
 */
public interface CacheSource {

  CacheItem.CacheState getStatus(String uri);

  /**
   * The saved playback position in milliseconds.
   */
  int getProgress(String uri);

  /**
   * Told of every change of a track's cache state.
   */
  interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
  }
}
