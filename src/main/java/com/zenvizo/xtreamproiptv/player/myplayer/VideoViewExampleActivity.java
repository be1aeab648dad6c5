/*
 * Plays the video at the activity's intent URI in an IJKPlayerVOD laid out from
 * activity_video_view, with its own play and pause buttons and Android's controller bar. The
 * activity also acts as the view's host listener and closes itself when playback ends. It owns the
 * view's media and releases it in onDestroy. The source is set last, after the listeners and
 * buttons are attached, so the prepared callback that installs the controller is already in place
 * when loading starts.
 */
package com.zenvizo.xtreamproiptv.player.myplayer;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvizo.xtreamproiptv.player.myplayer.widget.media.ControllerView;
import com.zenvizo.xtreamproiptv.player.myplayer.widget.media.IJKPlayerVOD;

import playback.PlayerStateListener;

/**
 * Example host of the ijkplayer video view: plays the intent's URI as a video on demand.
 */
public class VideoViewExampleActivity extends AppCompatActivity implements PlayerStateListener {
    private IJKPlayerVOD videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.sketch.playerprime.R.layout.activity_video_view);
        videoView = findViewById(com.sketch.playerprime.R.id.video_view);
        videoView.setViews(this, videoView, findViewById(com.sketch.playerprime.R.id.seek_bar),
                findViewById(com.sketch.playerprime.R.id.tv_time), this);
        ControllerView controller = new ControllerView(this);
        // The view anchors a controller only once it has a player, so it is handed over again then.
        videoView.setOnPreparedListener(player -> videoView.setMediaController(controller));
        findViewById(com.sketch.playerprime.R.id.exo_play).setOnClickListener(view -> videoView.start());
        findViewById(com.sketch.playerprime.R.id.exo_pause).setOnClickListener(view -> videoView.pause());
        videoView.setVideoSource(getIntent().getData(), true, 0, "vod");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoView.releaseMedia();
    }

    @Override
    public void onPlaybackEnded() {
        // Finishing the activity leads to onDestroy, which releases the media.
        finish();
    }

    /** The view shows and hides its controls itself; the host has nothing to add. */
    @Override
    public void setControlsVisible(boolean visible) {}
}
