/*
 * Reads the stored IPTV account from the "account" preferences through one shared instance. Each
 * getter fetches the preferences afresh and returns null for a key never stored. Only clear writes
 * here; the values themselves are expected to be stored by the login.
 */
package app.iptv.core.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvizo.xtreamproiptv.player.DemoApplication;

/**
 * The stored account of the IPTV provider, kept by the login in the "account" preferences: name,
 * username, password, server_url (the provider's address) and exp_date (seconds since the epoch).
 */
public final class AccountSession {
    /**
     * Eager singleton; its methods need the application created, since they go through
     * DemoApplication.getAppContext.
     */
    public static final AccountSession instance = new AccountSession();

    private AccountSession() {}

    private SharedPreferences preferences() {
        return DemoApplication.getAppContext().getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    public String getName() {
        return preferences().getString("name", null);
    }

    public String getUsername() {
        return preferences().getString("username", null);
    }

    public String getPassword() {
        return preferences().getString("password", null);
    }

    public String getServerUrl() {
        return preferences().getString("server_url", null);
    }

    public String getExpiry() {
        return preferences().getString("exp_date", null);
    }

    /**
     * Forgets the stored account.
     */
    public void clear() {
        // Clears every key of the "account" file, not only the five named above; apply updates
        // memory at once and disk in the background.
        preferences().edit().clear().apply();
    }
}
