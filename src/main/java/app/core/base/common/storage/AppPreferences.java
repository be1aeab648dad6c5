/*
 * Keeps local media settings in the "local_media" preferences file. Every call fetches the
 * preferences afresh through DemoApplication.getAppContext, so they need the application created
 * first. Writes use apply, which updates memory at once and writes to disk in the background.
 */
package app.core.base.common.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvizo.xtreamproiptv.player.DemoApplication;

/**
 * Local media settings: the last file played, its folder, and the player's aspect ratio index.
 */
public final class AppPreferences {
    private AppPreferences() {}

    private static SharedPreferences preferences() {
        return DemoApplication.getAppContext().getSharedPreferences("local_media", Context.MODE_PRIVATE);
    }

    public static void setLastFileId(String fileId) {
        preferences().edit().putString("last_file_id", fileId).apply();
    }

    public static void setLastFolderName(String folderName) {
        preferences().edit().putString("last_folder_name", folderName).apply();
    }

    public static int getAspectRatioIndex() {
        // Returns 0 until an index has been stored.
        return preferences().getInt("aspect_ratio_index", 0);
    }

    public static void setAspectRatioIndex(int index) {
        preferences().edit().putInt("aspect_ratio_index", index).apply();
    }
}
