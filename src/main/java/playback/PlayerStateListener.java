/*
 * Host callbacks for the end of playback and control visibility, implemented by
 * VideoViewExampleActivity.
 */
package playback;

/**
 * What the video view tells its host.
 */
public interface PlayerStateListener {
    void onPlaybackEnded();

    void setControlsVisible(boolean visible);
}
