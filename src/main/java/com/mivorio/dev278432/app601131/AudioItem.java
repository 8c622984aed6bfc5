package com.mivorio.dev278432.app601131;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. The uri is also the key the cache uses. A bundled asset's uri is
 * relative to the playlist's assetFolder. The Parcel keeps every field.
 */
public class AudioItem implements Parcelable {

    /**
     * Track type. The values are the strings the <Screen>_track_types arrays hold:
     * "asset" a file bundled under the screen's asset folder, "file" a file at a URL or path,
     * "stream" a live stream, "feed" a feed or playlist that the expander turns into tracks.
     */
    public enum Kind {
        ASSET("asset"),
        FILE("file"),
        STREAM("stream"),
        FEED("feed");

        public final String value;

        Kind(String value) {
            this.value = value;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The Kind whose value is s (case and blanks ignored); FILE for anything else. */
        public static Kind fromValue(String s) {
            for (Kind k : values()) {
                if (s != null && k.value.equalsIgnoreCase(s.trim())) {
                    return k;
                }
            }
            return FILE;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String pubDate;
    public String author;
    public String extra;
    /** Length in seconds, 0 when unknown. */
    public int durationSeconds;
    public Kind type = Kind.FILE;

    public AudioItem(String uri, String title, String description, Kind type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** Stands for "no current item": not null, and the same track as nothing. */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, Kind.FILE);
    }

    private boolean isWebUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A file at an http(s) URL, which can be downloaded or cached (live-ness is tested on type). */
    public boolean isDownloadable() {
        return type != Kind.ASSET && isWebUri();
    }

    /** A file on the device, an absolute path or a file:// URI. */
    public boolean isLocalFile() {
        return type != Kind.ASSET && uri != null && (uri.startsWith("/") || uri.startsWith("file://"));
    }

    /** A file bundled with the app, opened with getAssets().openFd(assetFolder + "/" + uri). */
    public boolean isAsset() {
        return type == Kind.ASSET;
    }

    public boolean isLiveStream() {
        return type != null && type.isLiveStream();
    }

    /** The uri is a web link, so the share text shows it. */
    public boolean isShareable() {
        return isWebUri();
    }

    /** Same track when both have the same uri. empty() is the same track as nothing. */
    public boolean isSameTrack(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(pubDate);
        out.writeString(author);
        out.writeString(extra);
        out.writeInt(durationSeconds);
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.pubDate = in.readString();
            item.author = in.readString();
            item.extra = in.readString();
            item.durationSeconds = in.readInt();
            String kind = in.readString();
            item.type = (kind == null ? null : Kind.valueOf(kind));
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
