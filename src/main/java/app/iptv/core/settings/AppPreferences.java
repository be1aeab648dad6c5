/*
 * Reads app-wide settings from the "app_preferences" file through one shared instance, fetching
 * the preferences on every call.
 */
package app.iptv.core.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvizo.xtreamproiptv.player.DemoApplication;

/**
 * App settings kept in the "app_preferences" preferences: login_type ("xtream code api" or
 * "xtream code m3u", stored by the login) and recording_disabled.
 */
public final class AppPreferences {
    public static final AppPreferences instance = new AppPreferences();

    private AppPreferences() {}

    private SharedPreferences preferences() {
        return DemoApplication.getAppContext().getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    public boolean isRecordingDisabled() {
        // False when the key was never stored, so recording counts as enabled by default.
        return preferences().getBoolean("recording_disabled", false);
    }

    public String getLoginType() {
        // Null until a login type has been stored.
        return preferences().getString("login_type", null);
    }
}
