package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;

/**
 * Keeps the id of the last location request sent, so ids keep growing across launches.
 */
class RequestThrottler {

    private static final String LAST_REQUEST_ID = "location_last_request_id";

    @NonNull
    private final PreferencesStorage preferences;

    RequestThrottler(@NonNull PreferencesStorage preferences) {
        this.preferences = preferences;
    }

    public long getLastRequestId(long defaultValue) {
        return preferences.getLong(LAST_REQUEST_ID, defaultValue);
    }

    // Kept once the returned storage is committed.
    @NonNull
    public PreferencesStorage setLastRequestId(long requestId) {
        return preferences.putLong(LAST_REQUEST_ID, requestId);
    }
}
