/*
 * Stand-in for ijkplayer's IjkMediaFormat: a track format, here one that ExoPlayer read.
 */
package tv.danmaku.ijk.media.player.misc;

import com.google.android.exoplayer2.Format;

/**
 * Wraps an ExoPlayer Format, but exposes none of it through IMediaFormat.
 */
public final class IjkMediaFormat implements IMediaFormat {
    final Format format;

    public IjkMediaFormat(Format format) {
        this.format = format;
    }
}
