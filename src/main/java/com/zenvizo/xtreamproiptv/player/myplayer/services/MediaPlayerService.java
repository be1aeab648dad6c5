/*
 * Holds one player in a static field that any code in the process can set and read, independent of
 * the views that used it. bind only starts the service, and onBind returns null, so no client
 * binds to it.
 */
package com.zenvizo.xtreamproiptv.player.myplayer.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Keeps a player while no video view holds it, so that a new view can take it over.
 */
public class MediaPlayerService extends Service {
    private static IMediaPlayer player;

    public static void bind(Context context) {
        context.startService(new Intent(context, MediaPlayerService.class));
    }

    public static IMediaPlayer getPlayer() {
        return player;
    }

    public static void setPlayer(IMediaPlayer mediaPlayer) {
        player = mediaPlayer;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
