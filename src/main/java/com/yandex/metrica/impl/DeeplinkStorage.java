/*
 * Persists install referrer data in a private preferences file. saveReferrer stores the raw
 * string, and saveReferrerInfo stores or clears three related keys together. Every write uses
 * commit, so it reaches disk before the method returns and blocks the calling thread until then.
 */
package com.yandex.metrica.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.yandex.metrica.impl.attributes.ReferrerInfo;

/**
 * Keeps the install referrer: the raw one the app saved and the details the Play Store gave.
 */
public class DeeplinkStorage {

    /**
     * Keys in the one preferences file; the three info keys are always written or removed as a
     * group.
     */
    private static final String PREFERENCES_NAME = "com.yandex.metrica.referrer";
    private static final String KEY_REFERRER = "referrer";
    private static final String KEY_INFO_REFERRER = "referrer_info_referrer";
    private static final String KEY_INFO_CLICK_TIME = "referrer_info_click_time";
    private static final String KEY_INFO_INSTALL_BEGIN_TIME = "referrer_info_install_begin_time";

    @NonNull
    private final Context context;

    @NonNull
    private final SharedPreferences preferences;

    public DeeplinkStorage(@NonNull Context context) {
        // Kept as the application context, so passing an activity does not keep that activity
        // alive.
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @NonNull
    public Context getContext() {
        return context;
    }

    public void saveReferrer(@Nullable String referrer) {
        // A null referrer removes the key, as SharedPreferences does for a null string.
        preferences.edit().putString(KEY_REFERRER, referrer).commit();
    }

    /**
     * Null, when the Play Store gave no referrer, removes any details kept before.
     */
    public void saveReferrerInfo(@Nullable ReferrerInfo referrerInfo) {
        // One editor for all three keys, so a single commit applies them together and readers
        // never see old and new details mixed.
        SharedPreferences.Editor editor = preferences.edit();
        if (referrerInfo == null) {
            editor.remove(KEY_INFO_REFERRER)
                    .remove(KEY_INFO_CLICK_TIME)
                    .remove(KEY_INFO_INSTALL_BEGIN_TIME);
        } else {
            editor.putString(KEY_INFO_REFERRER, referrerInfo.referrer)
                    .putLong(KEY_INFO_CLICK_TIME, referrerInfo.referrerClickTimestampSeconds)
                    .putLong(KEY_INFO_INSTALL_BEGIN_TIME, referrerInfo.installBeginTimestampSeconds);
        }
        editor.commit();
    }
}
