/*
 * Wraps one private SharedPreferences file with typed getters and setters. Each put opens its own
 * editor and saves with apply(), so the value is readable at once and is written to disk later.
 */
package app.evrimex.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's SharedPreferences ("app.evrimex.android"), the same file the chat macros live in.
 */
public class PrefStore {

    private final SharedPreferences preferences;

    public PrefStore(Context context) {
        preferences = context.getSharedPreferences("app.evrimex.android", Context.MODE_PRIVATE);
    }

    /**
     * Null when the key is absent.
     */
    public String get(String key) {
        // The null default tells an absent key apart from a stored empty string.
        return preferences.getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
