package com.mivorio.dev278432.app601131;

/**
 * Gives the list rows the cache state and saved playback position of a track, keyed by its uri.
 */
public interface CacheSource {

  CacheItem.CacheState getCacheState(String uri);

  /**
   * The saved playback position in milliseconds.
   */
  int getPosition(String uri);
}
