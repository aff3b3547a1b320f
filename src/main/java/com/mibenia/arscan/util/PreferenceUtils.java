package com.mibenia.arscan.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {
    private static final String FILE_NAME = "arscan";
    private final SharedPreferences preferences;

    private PreferenceUtils(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Every instance reads and writes the same preferences file.
     */
    public static PreferenceUtils getInstance(Context context) {
        return new PreferenceUtils(context);
    }

    public boolean getBooleanParam(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * Stores a boolean, all that the app saves.
     */
    public void saveParam(String key, Object value) {
        preferences.edit().putBoolean(key, (Boolean) value).apply();
    }
}
