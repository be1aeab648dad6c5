/*
 * Static helpers for the device class, HTML text, narrowing long values and showing the stored
 * account's expiry.
 */
package com.zenvizo.xtreamproiptv.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Html;
import android.text.Spanned;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.iptv.core.settings.AccountSession;

/**
 * Device and formatting helpers.
 */
public final class Numbers {
    private Numbers() {}

    public static boolean isTv(Context context) {
        // Only the UI mode type bits are compared, so night mode and other flags in uiMode don't
        // matter.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static boolean isTablet(Context context) {
        // The smallest width does not change when the screen rotates, so the answer holds in
        // either orientation.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Narrows a long to an int, saturating at the int range.
     */
    public static int longToInt(long value) {
        // For example, 3000000000 becomes 2147483647, while values inside the int range pass
        // unchanged.
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
    }

    /**
     * The stored account's expiry as a date, or null when the account has none.
     */
    public static String getExpiry(Context context) {
        String expiry = AccountSession.instance.getExpiry();
        if (expiry == null || expiry.isEmpty()) {
            return null;
        }
        try {
            // The stored value is read as seconds since the epoch and formatted in the device's
            // time zone; a non-numeric value gives null.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(Long.parseLong(expiry) * 1000L));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
