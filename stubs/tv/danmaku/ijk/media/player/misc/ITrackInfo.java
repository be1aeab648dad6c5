/*
 * Stand-in for ijkplayer's ITrackInfo: one track of the playing media, with the track type codes.
 */
package tv.danmaku.ijk.media.player.misc;

/**
 * One track as the player lists it, with its type code and short description.
 */
public interface ITrackInfo {
    int MEDIA_TRACK_TYPE_UNKNOWN = 0;
    int MEDIA_TRACK_TYPE_VIDEO = 1;
    int MEDIA_TRACK_TYPE_AUDIO = 2;
    int MEDIA_TRACK_TYPE_TIMEDTEXT = 3;

    int getTrackType();

    IMediaFormat getFormat();

    String getInfoInline();

    String getLanguage();
}
