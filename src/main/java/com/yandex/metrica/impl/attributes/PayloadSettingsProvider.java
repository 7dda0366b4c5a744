package com.yandex.metrica.impl.attributes;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.Collections;

/**
 * Hands out the payloads reports carry. The library is given none, so both lists are empty.
 */
public class PayloadSettingsProvider {
    private static final PayloadSettingsProvider instance = new PayloadSettingsProvider();

    private final PayloadSettings settings = new PayloadSettings(
            Collections.<String>emptyList(), Collections.<BigPayload>emptyList());

    @NonNull
    public static PayloadSettingsProvider getInstance(@NonNull Context context) {
        return instance;
    }

    /**
     * Answers at once, on the caller's thread.
     */
    public void requestSettings(@NonNull PayloadSettingsListener listener) {
        listener.onSettingsLoaded(settings);
    }
}
