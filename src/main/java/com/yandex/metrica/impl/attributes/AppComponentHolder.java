/*
 * Keeps one holder per application context, owning a location storage and a status storage that
 * share one SQLite helper on one database file, plus a preferences storage. getInstance rebuilds
 * the holder whenever it is called with a different application context, replacing the old one.
 */
package com.yandex.metrica.impl.attributes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;

/**
 * The application's one set of location stores and preferences.
 */
public class AppComponentHolder {

    private static AppComponentHolder instance;

    @NonNull
    private final Context context;
    @NonNull
    private final LocationStorage locationStorage;
    @NonNull
    private final StatusStorage statusStorage;
    @NonNull
    private final PreferencesStorage preferences;

    /**
     * Private, so holders are made only by getInstance, under the class lock.
     */
    private AppComponentHolder(@NonNull Context context) {
        this.context = context;
        // Version 1 with empty create and upgrade callbacks, so the helper itself creates no
        // tables.
        SQLiteOpenHelper helper = new SQLiteOpenHelper(context, "com.yandex.metrica.location.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Each storage creates its own table.
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        locationStorage = new LocationStorage(helper);
        statusStorage = new StatusStorage(helper);
        preferences = new PreferencesStorage(context);
    }

    // One holder per application: a new application context (as in each Robolectric test) gets
    // its own.
    @NonNull
    public static synchronized AppComponentHolder getInstance(@NonNull Context context) {
        Context applicationContext = context.getApplicationContext();
        // Compared by reference after reducing any context to its application context, so an
        // activity of the same app reuses the existing holder.
        if (instance == null || instance.context != applicationContext) {
            instance = new AppComponentHolder(applicationContext);
        }
        return instance;
    }

    @NonNull
    public LocationStorage getLocationStorage() {
        return locationStorage;
    }

    @NonNull
    public StatusStorage getStatusStorage() {
        return statusStorage;
    }

    @NonNull
    public PreferencesStorage getPreferences() {
        return preferences;
    }
}
