/*
 * Adds nothing to Android's MediaController, so it behaves exactly as the platform controller bar
 * built from a context.
 */
package com.zenvizo.xtreamproiptv.player.myplayer.widget.media;

import android.content.Context;
import android.widget.MediaController;

/**
 * The media controller that IJKPlayerVOD drives: Android's controller bar over the view.
 */
public class ControllerView extends MediaController {
    public ControllerView(Context context) {
        super(context);
    }
}
