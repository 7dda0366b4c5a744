/*
 * Carries an advertising id, possibly null, as an immutable event value.
 */
package com.yandex.metrica.impl.attributes;

import android.support.annotation.Nullable;

public class AdvertisingIdEvent {
    @Nullable
    public final String id;

    public AdvertisingIdEvent(@Nullable String id) {
        this.id = id;
    }
}
