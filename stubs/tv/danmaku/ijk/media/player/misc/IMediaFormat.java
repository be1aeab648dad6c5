/*
 * Stand-in for ijkplayer's IMediaFormat: the format of one track.
 */
package tv.danmaku.ijk.media.player.misc;

/**
 * Declares no members, so a format can be passed on but not queried.
 */
public interface IMediaFormat {
}
