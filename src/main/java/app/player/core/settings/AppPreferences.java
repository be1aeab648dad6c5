/*
 * Holds player settings kept in the "player_settings" preferences, fetched afresh on each call.
 */
package app.player.core.settings;

import android.content.Context;

import com.zenvizo.xtreamproiptv.player.DemoApplication;

/**
 * Player settings.
 */
public final class AppPreferences {
    private AppPreferences() {}

    /**
     * The external player's resize mode index, kept across starts.
     */
    public static final class SettingsStore {
        private SettingsStore() {}

        public static int getResizeModeIndex() {
            // 0 until an index is stored; the store does not check the range of the index.
            return DemoApplication.getAppContext().getSharedPreferences("player_settings", Context.MODE_PRIVATE).getInt("resize_mode_index", 0);
        }

        public static void setResizeModeIndex(int index) {
            // apply updates memory at once, so a following get sees the new index.
            DemoApplication.getAppContext().getSharedPreferences("player_settings", Context.MODE_PRIVATE).edit().putInt("resize_mode_index", index).apply();
        }
    }
}
