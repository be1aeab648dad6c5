/*
 * Toast helpers. The instance methods go through DemoApplication's application context, so they
 * work without an activity; errors are shown long and other messages short. ToastHelper also
 * offers a short toast tied to a given activity.
 */
package com.zenvizo.xtreamproiptv.utils;

import android.app.Activity;
import android.widget.Toast;

import com.zenvizo.xtreamproiptv.player.DemoApplication;

import org.jetbrains.annotations.Nullable;

/**
 * Short messages to the user, shown as toasts through the application context.
 */
public final class MessageUtils {

    public static final MessageUtils INSTANCE = new MessageUtils();

    private MessageUtils() {}

    public final void showToast(@Nullable String text) {
        // Delegates to ToastHelper, so both entry points show the same short toast.
        ToastHelper.showToast(text);
    }

    public final void showError(@Nullable String text) {
        Toast.makeText(DemoApplication.getAppContext(), text, Toast.LENGTH_LONG).show();
    }

    public static final class ToastHelper {
        private ToastHelper() {}

        public static void showToast(@Nullable String text) {
            Toast.makeText(DemoApplication.getAppContext(), text, Toast.LENGTH_SHORT).show();
        }

        public static void showToast(Activity activity, @Nullable String text) {
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
        }
    }
}
