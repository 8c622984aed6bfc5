package com.mivorio.dev278432.app601131;

/**
 * The header of a parsed feed (PlaylistParser.ParseResult.info): the channel's title,
 * description, link and image url. The expander copies them to the playlist.
 */
public class PlaylistInfo {
    public String title;
    public String description;
    public String link;
    public String imageUrl;
}
