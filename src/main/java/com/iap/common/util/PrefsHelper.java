/*
 * Wraps one private SharedPreferences file, iap_sdk_prefs, with string read, write and remove
 * helpers; other classes such as SdkWebView keep their records there under their own keys.
 */
package com.iap.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes string values in the SDK's private preferences file.
 */
public final class PrefsHelper {
    private static final String PREFS_NAME = "iap_sdk_prefs";

    private PrefsHelper() {
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored value for key, or "" when there is none.
     */
    public static String readValue(Context context, String key) {
        return getPrefs(context).getString(key, "");
    }

    /**
     * Stores value under key.
     */
    public static void saveValue(Context context, String key, String value) {
        // apply updates the in-memory copy at once and writes to disk in the background, so a
        // readValue right after sees the new value.
        getPrefs(context).edit().putString(key, value).apply();
    }

    /**
     * Removes the "once_per_game" record, so those popups can show again in a new game session.
     */
    public static void clearOncePerGame(Context context) {
        getPrefs(context).edit().remove("once_per_game").apply();
    }
}
