/*
 * Application class that keeps a static reference to itself, giving the preference stores a
 * context without an activity. It also builds ExoPlayer data source factories for the players and
 * lazily holds one DownloadTracker backed by ExoPlayer's download index.
 */
package com.zenvizo.xtreamproiptv.player;

import android.app.Application;
import android.content.Context;

import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.DefaultDownloadIndex;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

/**
 * The application class named in the manifest; it also builds what the players read media with.
 */
public class DemoApplication extends Application {
    private static DemoApplication application;
    private DownloadTracker downloadTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any activity starts; getAppContext returns null only before this runs.
        application = this;
    }

    /**
     * The application context, for messages shown outside an activity.
     */
    public static Context getAppContext() {
        return application;
    }

    public static DemoApplication getInstance(Context context) {
        // Works from any context of this app, since its application context is this class.
        return (DemoApplication) context.getApplicationContext();
    }

    /** Reads local files, content URIs and, through buildHttpDataSourceFactory, http(s). */
    public DataSource.Factory buildDataSourceFactory() {
        // A new factory on every call; http(s) reads go through the http factory, while local
        // files and content URIs are read directly.
        return new DefaultDataSourceFactory(this, buildHttpDataSourceFactory());
    }

    public HttpDataSource.Factory buildHttpDataSourceFactory() {
        // The user agent combines the app name with ExoPlayer's version info via
        // Util.getUserAgent.
        return new DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(this, getString(com.sketch.playerprime.R.string.app_name)));
    }

    public synchronized DownloadTracker getDownloadTracker() {
        // Synchronized lazy creation yields one tracker and one download index database per
        // process.
        if (downloadTracker == null) {
            downloadTracker = new DownloadTracker(new DefaultDownloadIndex(new ExoDatabaseProvider(this)));
        }
        return downloadTracker;
    }
}
