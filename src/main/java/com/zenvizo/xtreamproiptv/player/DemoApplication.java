package com.zenvizo.xtreamproiptv.player;

import android.app.Application;
import android.content.Context;

/**
 * The application class named in the manifest.
 */
public class DemoApplication extends Application {
    private static DemoApplication application;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
    }

    /**
     * The application context, for messages shown outside an activity.
     */
    public static Context getAppContext() {
        return application;
    }
}
