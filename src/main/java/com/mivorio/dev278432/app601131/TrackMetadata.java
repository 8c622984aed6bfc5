package com.mivorio.dev278432.app601131;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file. A missing tag is an empty string, never null.
 */
public final class TrackMetadata {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;

    /**
     * Reads the tags from a retriever whose data source is set.
     */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        metadata.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        metadata.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        return metadata;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return (value != null) ? value : "";
    }
}
