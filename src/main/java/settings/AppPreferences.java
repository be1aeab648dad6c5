/*
 * Typed getters and setters over the private video_view SharedPreferences file, reached through
 * the application context on every call, so the singleton holds no state of its own. Setters write
 * with apply, which updates the in-memory values at once and saves to disk in the background.
 * Values never written read as their defaults: tracks -2, subtitle size 20, aspect index 0 and
 * every flag false.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvizo.xtreamproiptv.player.DemoApplication;

/**
 * The video view's settings, kept across starts. Stored tracks are indexes into the player's track
 * list; -2 keeps the player's own pick and -1 turns the track off.
 */
public final class AppPreferences {
    public static final AppPreferences store = new AppPreferences();

    private AppPreferences() {}

    private SharedPreferences preferences() {
        // Android returns the same SharedPreferences object for the same name, so fetching it on
        // every call costs little.
        return DemoApplication.getAppContext().getSharedPreferences("video_view", Context.MODE_PRIVATE);
    }

    private void put(String key, int value) {
        // Each put opens its own editor, so two settings changed together are saved separately.
        preferences().edit().putInt(key, value).apply();
    }

    private void put(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    /** Subtitle text size in sp. */
    public int getSubtitleSize() {
        return preferences().getInt("subtitle_size", 20);
    }

    public int getSubtitleTrack() {
        return preferences().getInt("subtitle_track", -2);
    }

    public void setSubtitleTrack(int track) {
        put("subtitle_track", track);
    }

    public boolean isSubtitleManual() {
        return preferences().getBoolean("subtitle_manual", false);
    }

    public void setSubtitleManual(boolean manual) {
        put("subtitle_manual", manual);
    }

    public int getAudioTrack() {
        return preferences().getInt("audio_track", -2);
    }

    public void setAudioTrack(int track) {
        put("audio_track", track);
    }

    public int getVideoTrack() {
        return preferences().getInt("video_track", -2);
    }

    public void setVideoTrack(int track) {
        put("video_track", track);
    }

    public boolean isHardwareDecodeEnabled() {
        return preferences().getBoolean("hardware_decode", false);
    }

    public boolean isAutoRotate() {
        return preferences().getBoolean("auto_rotate", false);
    }

    public boolean isOpenSlesDisabled() {
        return preferences().getBoolean("opensles_disabled", false);
    }

    public boolean isFccOverlay() {
        return preferences().getBoolean("fcc_overlay", false);
    }

    public void savePosition(long position) {
        // Stored as a long under position, in whatever unit the caller passes.
        preferences().edit().putLong("position", position).apply();
    }

    public int getAspectIndex() {
        return preferences().getInt("aspect_index", 0);
    }

    public void setAspectIndex(int index) {
        put("aspect_index", index);
    }
}
