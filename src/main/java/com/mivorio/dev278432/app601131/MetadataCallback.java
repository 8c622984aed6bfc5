package com.mivorio.dev278432.app601131;

/**
 * Receives a file's tags on the UI thread, or null when the file could not be read.
 */
public interface MetadataCallback {
    void onMetadata(TrackMetadata metadata);
}
