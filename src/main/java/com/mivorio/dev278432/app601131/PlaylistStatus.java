/*
 * Playlist states for loading, expanding and saving, covering success, cancellation and error for
 * each, plus UNKNOWN.
 */
package com.mivorio.dev278432.app601131;

public enum PlaylistStatus {
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  EXPANDING,
  EXPANDED,
  SAVING,
  SAVED,
  CANCELLED_LOADING,
  CANCELLED_EXPANDING,
  CANCELLED_SAVING,
  ERROR_LOADING,
  ERROR_EXPANDING,
  ERROR_SAVING,
  UNKNOWN
}
