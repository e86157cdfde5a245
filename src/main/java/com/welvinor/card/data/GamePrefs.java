/*
 * Writes the theme-store-changed flag into the given preferences with commit(), so the value is on
 * disk before the method returns.
 */
package com.welvinor.card.data;

import android.content.SharedPreferences;

public class GamePrefs {
    public static final String KEY_THEME_STORE_CHANGED = "theme_store_changed";

    public static void markThemeStoreChanged(SharedPreferences prefs, boolean changed) {
        prefs.edit().putBoolean(KEY_THEME_STORE_CHANGED, changed).commit();
    }
}
