package com.mivorio.dev278432.app601131;

/**
 * The header of a parsed feed (PlaylistParser.ParseResult.info). No member is read yet.
 */
public class PlaylistInfo {
}
