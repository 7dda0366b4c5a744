/*
 * Wraps the library's private SharedPreferences file with one editor made up front. Puts from any
 * number of calls collect in that editor and reach the file only when commit runs, while gets read
 * the committed file and so do not see pending puts.
 */
package com.yandex.metrica.impl.attributes;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

/**
 * The library's own preferences. Values put are kept only after commit().
 */
public class PreferencesStorage {

    private static final String PREFERENCES_NAME = "com.yandex.metrica.preferences";

    @NonNull
    private final SharedPreferences preferences;

    @NonNull
    private final SharedPreferences.Editor editor;

    public PreferencesStorage(@NonNull Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public int getInt(@NonNull String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public PreferencesStorage putInt(@NonNull String key, int value) {
        editor.putInt(key, value);
        return this;
    }

    public long getLong(@NonNull String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public PreferencesStorage putLong(@NonNull String key, long value) {
        editor.putLong(key, value);
        return this;
    }

    /**
     * Writes synchronously and returns whether the write succeeded; for example putInt("a",
     * 1).putLong("b", 2).commit() stores both values in one write.
     */
    public boolean commit() {
        return editor.commit();
    }
}
