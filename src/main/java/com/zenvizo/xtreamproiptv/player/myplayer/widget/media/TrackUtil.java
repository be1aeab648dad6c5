/*
 * Track-selection helpers that act only on an IjkMediaPlayer. With any other IMediaPlayer, select
 * and deselect do nothing and getSelectedTrack answers -1, so callers need not check the player's
 * class.
 */
package com.zenvizo.xtreamproiptv.player.myplayer.widget.media;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Track selection of an ijkplayer; track numbers are indexes into getTrackInfo().
 */
public final class TrackUtil {
    private TrackUtil() {}

    public static void selectTrack(IMediaPlayer player, int stream) {
        if (player instanceof IjkMediaPlayer) {
            ((IjkMediaPlayer) player).selectTrack(stream);
        }
    }

    public static void deselectTrack(IMediaPlayer player, int stream) {
        if (player instanceof IjkMediaPlayer) {
            ((IjkMediaPlayer) player).deselectTrack(stream);
        }
    }

    /** The selected track of that ITrackInfo type, or -1. */
    public static int getSelectedTrack(IMediaPlayer player, int trackType) {
        // instanceof is false for null, so a missing player also reads as no selection.
        return player instanceof IjkMediaPlayer ? ((IjkMediaPlayer) player).getSelectedTrack(trackType) : -1;
    }
}
