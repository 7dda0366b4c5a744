/*
 * An IReporter that also accepts named events with an optional string value.
 */
package com.yandex.metrica;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface InternalReporter extends IReporter {

    void reportEvent(@NonNull String name, @Nullable String value);
}
