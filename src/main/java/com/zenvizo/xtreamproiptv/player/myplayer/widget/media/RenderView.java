/*
 * Shared contract of the SurfaceView and TextureView render views. A player attaches through a
 * RenderHolder and learns of the surface's life through RenderCallbacks. Both views size
 * themselves with the static measure, so the aspect modes behave alike in either.
 */
package com.zenvizo.xtreamproiptv.player.myplayer.widget.media;

import android.view.View;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * A view that gives the player a surface and sizes the video in it. Aspect modes: 0 fit the
 * parent, 1 fill the parent, 2 the video's own size, 3 match the parent, 4 16:9 and 5 4:3 within
 * the parent.
 */
public interface RenderView {
    View getView();

    /** True when the surface must reach the video's size before playback starts. */
    boolean isVideoFixed();

    void setVideoSize(int videoWidth, int videoHeight);

    void setVideoSampleAspectRatio(int sarNum, int sarDen);

    void setVideoRotation(int degrees);

    void setAspectRatio(int aspectRatio);

    void addRenderCallback(RenderCallback callback);

    void removeRenderCallback(RenderCallback callback);

    interface RenderHolder {
        RenderView getRenderView();

        void bindToPlayer(IMediaPlayer player);
    }

    interface RenderCallback {
        void onSurfaceCreated(RenderHolder holder, int width, int height);

        void onSurfaceChanged(RenderHolder holder, int format, int width, int height);

        void onSurfaceDestroyed(RenderHolder holder);
    }

    /**
     * The size {width, height} of a video of videoWidth x videoHeight (sample aspect sarNum:sarDen,
     * turned by rotation degrees) in the space that the measure specs offer, for the aspect mode.
     * Without a video size it takes the space offered.
     */
    static int[] measure(int widthSpec, int heightSpec, int videoWidth, int videoHeight, int sarNum, int sarDen, int rotation, int aspectRatio) {
        int width = View.MeasureSpec.getSize(widthSpec);
        int height = View.MeasureSpec.getSize(heightSpec);
        // With match parent, or with no video size known yet, the whole offered space is used;
        // MeasureSpec.getSize ignores the spec's mode.
        if (videoWidth <= 0 || videoHeight <= 0 || aspectRatio == 3) {
            return new int[]{width, height};
        }
        // The sample aspect stretches or narrows the stored width, so 720 wide at 16:15 shows as
        // 768; a missing ratio counts as square pixels.
        double shownWidth = sarNum > 0 && sarDen > 0 ? videoWidth * (double) sarNum / sarDen : videoWidth;
        double shownHeight = videoHeight;
        // Quarter turns such as 90, 270 or -90 swap the shown sides.
        if (rotation % 180 != 0) {
            double swap = shownWidth;
            shownWidth = shownHeight;
            shownHeight = swap;
        }
        // The own size is used only when it fits; a larger video falls through to the fit branch
        // below.
        if (aspectRatio == 2 && shownWidth <= width && shownHeight <= height) {
            return new int[]{(int) shownWidth, (int) shownHeight};
        }
        double aspect = aspectRatio == 4 ? 16.0 / 9 : aspectRatio == 5 ? 4.0 / 3 : shownWidth / shownHeight;
        // Fit keeps the whole picture inside; fill covers the space and crops what overflows.
        boolean widerSpace = width > height * aspect;
        // Example: in a 1080x1920 space, a 1280x720 video has aspect 1.778, so widerSpace is false
        // (1080 < 3413); mode 0 gives 1080x608 and mode 1 gives 3413x1920. Unknown modes act as
        // fit.
        if (aspectRatio == 1 ? widerSpace : !widerSpace) {
            return new int[]{width, (int) Math.round(width / aspect)};
        }
        return new int[]{(int) Math.round(height * aspect), height};
    }
}
