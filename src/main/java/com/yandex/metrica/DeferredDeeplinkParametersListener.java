/*
 * Gets the outcome of a deferred deep link lookup: either the parsed parameters, or an error kind
 * with the referrer, which may be null.
 */
package com.yandex.metrica;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

public interface DeferredDeeplinkParametersListener {

    enum Error {
        PARSE_ERROR,
        NOT_A_FIRST_LAUNCH
    }

    void onParametersLoaded(@NonNull Map<String, String> parameters);

    void onError(@NonNull Error error, @Nullable String referrer);
}
