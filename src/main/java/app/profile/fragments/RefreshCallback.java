/*
 * Turns the outcome of DataHelper.refreshData into a message to the user.
 */
package app.profile.fragments;

import android.content.Context;

import com.zenvizo.xtreamproiptv.utils.MessageUtils;

/**
 * Completion callback of DataHelper.refreshData: tells the user whether the refresh worked.
 */
public final class RefreshCallback {
    private final Context context;

    public RefreshCallback(Context context) {
        this.context = context;
    }

    public void onRefreshed(int streamCount) {
        // The stream count fills the format argument of refresh_done.
        MessageUtils.INSTANCE.showToast(context.getString(com.sketch.playerprime.R.string.refresh_done, streamCount));
    }

    public void onRefreshFailed(String reason) {
        // The reason string fills the format argument of refresh_failed and is shown as an error.
        MessageUtils.INSTANCE.showError(context.getString(com.sketch.playerprime.R.string.refresh_failed, reason));
    }
}
