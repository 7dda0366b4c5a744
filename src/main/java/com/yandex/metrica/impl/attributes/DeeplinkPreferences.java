/*
 * Keeps three per-install values in a private SharedPreferences file: the deferred deeplink string
 * and two one-way flags for the first launch and the referrer check.
 */
package com.yandex.metrica.impl.attributes;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * The deferred deeplink's state per install, on disk when a setter returns. SharedPreferences
 * makes it safe to use from any thread.
 */
public class DeeplinkPreferences {

    private static final String PREFERENCES_NAME = "com.yandex.metrica.deeplink";
    private static final String KEY_DEFERRED_DEEPLINK = "deferred_deeplink";
    private static final String KEY_NOT_FIRST_LAUNCH = "not_first_launch";
    private static final String KEY_REFERRER_CHECKED = "referrer_checked";

    @NonNull
    private final SharedPreferences preferences;

    public DeeplinkPreferences(@NonNull Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Nullable
    public String getDeferredDeeplink() {
        return preferences.getString(KEY_DEFERRED_DEEPLINK, null);
    }

    /**
     * Passing null removes the stored link, since SharedPreferences treats a null string that way;
     * commit's result is ignored.
     */
    public void setDeferredDeeplink(@Nullable String deeplink) {
        preferences.edit().putString(KEY_DEFERRED_DEEPLINK, deeplink).commit();
    }

    public boolean isNotFirstLaunch() {
        // Defaults to false, so a fresh install reads as a first launch.
        return preferences.getBoolean(KEY_NOT_FIRST_LAUNCH, false);
    }

    /**
     * Nothing here clears the flag, so once set it stays for as long as the install's data does.
     */
    public void setNotFirstLaunch() {
        preferences.edit().putBoolean(KEY_NOT_FIRST_LAUNCH, true).commit();
    }

    public boolean isReferrerChecked() {
        return preferences.getBoolean(KEY_REFERRER_CHECKED, false);
    }

    public void setReferrerChecked() {
        preferences.edit().putBoolean(KEY_REFERRER_CHECKED, true).commit();
    }
}
