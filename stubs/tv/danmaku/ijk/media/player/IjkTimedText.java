/*
 * Stand-in for ijkplayer's IjkTimedText: the text of the subtitle cue on screen.
 */
package tv.danmaku.ijk.media.player;

/**
 * Holds only the cue text, with no position on screen.
 */
public final class IjkTimedText {
    private final String text;

    public IjkTimedText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
