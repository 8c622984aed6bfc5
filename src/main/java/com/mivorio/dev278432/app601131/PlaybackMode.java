/*
 * Two ways an item is played: streamed, or downloaded and then played.
 */
package com.mivorio.dev278432.app601131;

enum PlaybackMode {
  STREAM,
  DOWNLOAD_AND_PLAY
}
