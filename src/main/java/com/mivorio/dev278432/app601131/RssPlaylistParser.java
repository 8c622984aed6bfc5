/*
 * Walks an RSS feed with a pull parser and tracks the open elements as a slash-joined path, so
 * each start tag is matched by its full position, such as "/rss/channel/item/enclosure". Channel
 * fields fill the info, and item fields fill the AudioItem currently open. On an item's end tag,
 * that item is kept only if an enclosure gave it a uri. Items, names and the loaded flag are set
 * only when a channel element was seen. The names and loaded state are cleared at the start of
 * every parse.
 */
package com.mivorio.dev278432.app601131;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an RSS 2.0 podcast feed: the channel's title, description, link and image go into the
 * PlaylistInfo, and each item with an enclosure becomes an AudioItem of the given kind whose uri
 * is the enclosure url. A malformed or non-RSS document gives a result that is not complete and has no items.
 */
public class RssPlaylistParser implements PlaylistParser {

    private final List<String> names = new ArrayList<>();
    private boolean loaded;

    /** The titles of the items of the last feed parsed. */
    @Override
    public List<String> getNames() {
        return names;
    }

    @Override
    public ParseResult parse(final ByteArrayInputStream playlistStream, final String playlistId, final String baseUrl, final String group, final AudioItem.Kind kind, String state) {
        reset();
        ParseResult result = new ParseResult();
        PlaylistInfo info = new PlaylistInfo();
        List<AudioItem> items = new ArrayList<>();
        AudioItem item = null;
        boolean channel = false;
        try {
            XmlPullParser xp = Xml.newPullParser();
            xp.setInput(playlistStream, null);
            String path = "";
            for (int event = xp.next(); event != XmlPullParser.END_DOCUMENT; event = xp.next()) {
                if (event == XmlPullParser.END_TAG) {
                    // Checked before the pop below, while the path still names the item being
                    // closed.
                    if ("/rss/channel/item".equals(path) && item != null && item.uri != null) {
                        items.add(item);
                    }
                    // Pops one segment, so "/rss/channel/item" becomes "/rss/channel". Every start
                    // tag not read by text() pushes a segment, which keeps pushes and pops
                    // matched.
                    path = path.substring(0, path.lastIndexOf('/'));
                    continue;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String p = path + "/" + xp.getName();
                switch (p) {
                    // These cases continue instead of breaking because text() has already consumed
                    // the end tag. The path was never pushed for them, so it must not be popped.
                    case "/rss/channel/title": info.title = text(xp); continue;
                    case "/rss/channel/description": info.description = text(xp); continue;
                    case "/rss/channel/link": info.link = text(xp); continue;
                    case "/rss/channel/image/url": info.imageUrl = text(xp); continue;
                    case "/rss/channel/item/title": item.title = text(xp); continue;
                    case "/rss/channel/item/description": item.description = text(xp); continue;
                    case "/rss/channel/item/pubDate": item.pubDate = text(xp); continue;
                    case "/rss/channel":
                        channel = true;
                        break;
                    case "/rss/channel/item":
                        // A null kind falls back to FILE.
                        item = new AudioItem(null, null, null, kind != null ? kind : AudioItem.Kind.FILE);
                        break;
                    case "/rss/channel/item/enclosure":
                        item.uri = resolve(baseUrl, xp.getAttributeValue(null, "url"));
                        break;
                }
                path = p;
            }
        } catch (XmlPullParserException | IOException e) {
            // Any parse or read error returns the empty, incomplete result and drops the items
            // gathered so far.
            e.printStackTrace();
            return result;
        }
        if (channel) {
            for (AudioItem ai : items) {
                // With no channel title, the caller's group becomes each item's album.
                ai.album = (info.title != null ? info.title : group);
                names.add(ai.title);
            }
            result.info = info;
            result.items = items;
            result.complete = loaded = true;
        }
        return result;
    }

    private static String text(XmlPullParser xp) throws XmlPullParserException, IOException {
        // nextText throws when the element holds child tags, and that aborts the whole parse.
        return xp.nextText().trim();
    }

    /** An enclosure url relative to the feed's address is made absolute. */
    private static String resolve(String baseUrl, String url) {
        if (url == null || baseUrl == null) {
            return url;
        }
        try {
            return new URL(new URL(baseUrl), url.trim()).toString();
        } catch (MalformedURLException e) {
            return url.trim();
        }
    }

    /** True after a feed was parsed completely. */
    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public void reset() {
        names.clear();
        loaded = false;
    }
}
