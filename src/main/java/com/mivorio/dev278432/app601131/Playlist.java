package com.mivorio.dev278432.app601131;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of AudioItems with a current index and the repeat and shuffle modes. It is
 * built by PlaylistExpander or read back by PlaylistLoader, and a screen and AudioService share
 * it by reference.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL: the user asked for the next track. AUTOMATIC: the track ended. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public enum PlaylistSource { MANUAL, AUTOMATIC }

    /** The same id means the same logical playlist (isSamePlaylist). */
    public String id;
    public String name;
    /** Bundled asset uris are relative to this folder of the app's assets. */
    public String assetFolder;
    public PlaylistSource source;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The service's state, copied here for the row markers. */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public String description;
    public String author;
    public String imageUrl;
    public String link;

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;

    Playlist() {
    }

    /** Called before syncing with the service; there is nothing to set up. */
    public static void prepare() {
    }

    /** True when one of the resource tracks is a feed, which the playlist manager expands. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        for (String type : context.getResources().getStringArray(typesResId)) {
            if (AudioItem.Kind.fromValue(type) == AudioItem.Kind.FEED) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track. AUTOMATIC under ONE_TRACK stays on the current track; past the end
     * the index wraps to 0 only under ALL_TRACKS. Returns false, with the index unchanged, when
     * there is no track to go to.
     */
    public boolean advance(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int next = currentIndex + 1;
        if (next >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /** Moves to the previous track; before the first it wraps to the last only under ALL_TRACKS. */
    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        int previous = currentIndex - 1;
        if (previous < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            previous = items.size() - 1;
        }
        currentIndex = previous;
        return true;
    }

    /** Reorders the items at random; the current item stays current at its new index. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /** The same tracks in the same order (true for the same instance). */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same logical playlist: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same object. */
    public boolean matches(Object o) {
        return this == o;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Builds a Playlist from the four parallel track arrays (files, titles, descriptions, types).
     * On the screen side it is made with a Context, given cacheKey, owner, source and modes, and
     * built at once; on the manager side it is made with the old list's id and name, and expand
     * turns feed entries into tracks through the parser, if one is given.
     */
    public static class PlaylistExpander {
        /** The screen's asset folder, e.g. "Audio147061/playlist_…"; it becomes name and assetFolder. */
        public String cacheKey;
        /** The owner screen's class name; with cacheKey and source it makes the id. */
        public String ownerClassName;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        /** Turns a downloaded feed into tracks (RSS 2.0 by default). Without one a feed entry stays a single item. */
        public PlaylistParser parser = new RssPlaylistParser();

        private String id;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.cacheKey = name;
        }

        /** expand with the four string-array resources. */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            android.content.res.Resources res = context.getResources();
            return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /**
         * Adds item i from files[i], titles[i], descriptions[i] and types[i]. A feed entry is
         * downloaded and parsed when there is a parser, and the feed's header is copied; a failed
         * download or a feed the parser rejects (items null) makes build return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            for (int i = 0; i < files.length && state == PlaylistLoader.LoaderState.RUNNING; i++) {
                AudioItem item = new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Kind.fromValue(types[i]));
                if (item.type == AudioItem.Kind.FEED && parser != null) {
                    try (InputStream in = new URL(item.uri).openStream()) {
                        PlaylistParser.ParseResult result = parser.parse(new ByteArrayInputStream(readAll(in)),
                                id, item.uri, item.title, AudioItem.Kind.FILE, null);
                        if (result != null && result.items != null) {
                            items.addAll(result.items);
                            if (result.info != null) {
                                description = result.info.description;
                                imageUrl = result.info.imageUrl;
                                link = result.info.link;
                            }
                        } else {
                            state = PlaylistLoader.LoaderState.FAILED;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        state = PlaylistLoader.LoaderState.FAILED;
                    }
                } else {
                    items.add(item);
                }
            }
            if (state == PlaylistLoader.LoaderState.RUNNING) {
                state = PlaylistLoader.LoaderState.FINISHED;
            }
            return this;
        }

        /** The playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            if (state == PlaylistLoader.LoaderState.CANCELLED || state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = (id != null ? id : ownerClassName + "/" + cacheKey + "/" + source);
            p.name = cacheKey;
            p.assetFolder = cacheKey;
            p.source = source;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.description = description;
            p.author = author;
            p.imageUrl = imageUrl;
            p.link = link;
            p.items.addAll(items);
            return p;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files dir ("<Screen>_playlist.json").
     * To load: open (reads the file and its timestamp; a missing file throws
     * FileNotFoundException), then readPlaylist. To save: new PlaylistLoader(playlist).save.
     * Writing CANCELLED into state stops it between steps.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was written, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        private void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        public void open(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            try (InputStream in = context.openFileInput(filename)) {
                json = new JSONObject(new String(readAll(in), "UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (IOException | JSONException e) {
                setState(LoaderState.FAILED);
                throw (e instanceof IOException ? (IOException) e : new IOException(e));
            }
        }

        /** The playlist of the opened file, or null when cancelled. */
        public Playlist readPlaylist(Context context) throws IOException {
            if (isCancelled()) {
                return null;
            }
            try {
                Playlist p = new Playlist();
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                p.assetFolder = json.optString("assetFolder", null);
                String source = json.optString("source", null);
                p.source = (source != null ? PlaylistSource.valueOf(source) : null);
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.description = json.optString("description", null);
                p.author = json.optString("author", null);
                p.imageUrl = json.optString("imageUrl", null);
                p.link = json.optString("link", null);
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                            o.optString("description", null), AudioItem.Kind.valueOf(o.getString("type")));
                    item.album = o.optString("album", null);
                    item.artist = o.optString("artist", null);
                    item.year = o.optString("year", null);
                    item.pubDate = o.optString("pubDate", null);
                    item.author = o.optString("author", null);
                    item.extra = o.optString("extra", null);
                    item.durationSeconds = o.optInt("durationSeconds");
                    p.items.add(item);
                }
                p.currentIndex = json.getInt("currentIndex");
                setState(LoaderState.FINISHED);
                return p;
            } catch (JSONException | IllegalArgumentException | NullPointerException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                JSONObject o = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("assetFolder", playlist.assetFolder)
                        .put("source", playlist.source).put("repeatMode", playlist.repeatMode)
                        .put("shuffleMode", playlist.shuffleMode).put("description", playlist.description)
                        .put("author", playlist.author).put("imageUrl", playlist.imageUrl)
                        .put("link", playlist.link).put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("year", item.year).put("pubDate", item.pubDate)
                            .put("author", item.author).put("extra", item.extra)
                            .put("durationSeconds", item.durationSeconds).put("type", item.type));
                }
                out.write(o.put("items", array).toString().getBytes("UTF-8"));
                setState(LoaderState.FINISHED);
            } catch (IOException | JSONException e) {
                setState(LoaderState.FAILED);
                throw (e instanceof IOException ? (IOException) e : new IOException(e));
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }
    }
}
