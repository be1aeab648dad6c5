/*
 * Builds dialogs for the players; the resume dialog reports its choice through MenuItemListener.
 */
package app.core.base.common.utils;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import app.core.base.common.callbacks.MenuItemListener;

/**
 * Dialogs shared by the players.
 */
public final class DialogUtils {
    private DialogUtils() {}

    /**
     * Asks how to go on with a file watched before: 1 start over, 2 resume, 3 leave.
     */
    public static void showResumeDialog(Activity activity, String title, MenuItemListener listener) {
        // Not cancelable, so the user must pick one of the entries; the listener always receives a
        // choice.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(activity.getResources().getStringArray(com.sketch.playerprime.R.array.resume_choices),
                        (dialog, which) -> listener.onItemSelected(which + 1))
                .setCancelable(false)
                .show();
    }
}
