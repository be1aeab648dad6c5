/*
 * Renders the video into a SurfaceView and reports the surface's life to registered callbacks.
 * Video size, sample aspect, rotation and aspect mode are only stored, and each change requests a
 * layout whose onMeasure passes them to RenderView.measure. The created flag follows the
 * SurfaceHolder callbacks, so a callback added after the surface exists is told at once. A player
 * attaches through holder, which hands it this view's SurfaceHolder.
 */
package com.zenvizo.xtreamproiptv.player.myplayer.widget.media;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * A SurfaceView surface: its buffer takes the video's size, so playback waits until it has it.
 */
public class SurfaceRenderView extends SurfaceView implements RenderView, SurfaceHolder.Callback {
    private final List<RenderCallback> callbacks = new ArrayList<>();
    /**
     * True between surfaceCreated and surfaceDestroyed.
     */
    private boolean created;
    private int videoWidth;
    private int videoHeight;
    private int sarNum;
    private int sarDen;
    private int rotation;
    private int aspectRatio;

    private final RenderHolder holder = new RenderHolder() {
        @Override
        public RenderView getRenderView() {
            return SurfaceRenderView.this;
        }

        @Override
        public void bindToPlayer(IMediaPlayer player) {
            if (player != null) {
                // A null player is ignored, so binding before one exists does nothing.
                player.setDisplay(getHolder());
            }
        }
    };

    public SurfaceRenderView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public RenderHolder getSurfaceHolder() {
        return holder;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean isVideoFixed() {
        return true;
    }

    @Override
    public void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        // The buffer takes the video's pixel size only when both sides are known; zero or negative
        // sizes keep the previous buffer size but still trigger a new layout.
        if (videoWidth > 0 && videoHeight > 0) {
            getHolder().setFixedSize(videoWidth, videoHeight);
        }
        requestLayout();
    }

    @Override
    public void setVideoSampleAspectRatio(int sarNum, int sarDen) {
        this.sarNum = sarNum;
        this.sarDen = sarDen;
        requestLayout();
    }

    /** A SurfaceView can't turn its picture; the size accounts for the rotation. */
    @Override
    public void setVideoRotation(int degrees) {
        rotation = degrees;
        requestLayout();
    }

    @Override
    public void setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int[] size = RenderView.measure(widthMeasureSpec, heightMeasureSpec, videoWidth, videoHeight, sarNum, sarDen, rotation, aspectRatio);
        setMeasuredDimension(size[0], size[1]);
    }

    @Override
    public void addRenderCallback(RenderCallback callback) {
        callbacks.add(callback);
        if (created) {
            // A late callback gets only the creation, with the view's current size, and no
            // surfaceChanged until the next real one.
            callback.onSurfaceCreated(holder, getWidth(), getHeight());
        }
    }

    @Override
    public void removeRenderCallback(RenderCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        created = true;
        // Dispatching over a copy lets a callback add or remove callbacks without a
        // ConcurrentModificationException.
        for (RenderCallback callback : new ArrayList<>(callbacks)) {
            callback.onSurfaceCreated(holder, getWidth(), getHeight());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        for (RenderCallback callback : new ArrayList<>(callbacks)) {
            callback.onSurfaceChanged(holder, format, width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        created = false;
        for (RenderCallback callback : new ArrayList<>(callbacks)) {
            callback.onSurfaceDestroyed(holder);
        }
    }
}
