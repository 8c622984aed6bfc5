package com.mivorio.dev278432.app601131;

/**
 * A live stream's figures from its server's status page 7.html.
 */
public final class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int currentListeners;
    /**
     * 0 when the stream is offline.
     */
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * The one "no figures" instance; screens compare with it by reference.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * Parses a 7.html page, whose text is
     * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE;
     * the song title may hold commas itself. Null when the text is not such a page.
     */
    public static StreamMetadata parse(String html) {
        if (html == null) {
            return null;
        }
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = fields[6];
        return metadata;
    }
}
