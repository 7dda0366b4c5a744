package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;

/**
 * A keyed block of bytes a report carries beside its sessions.
 */
public class BigPayload {
    @NonNull
    public final String key;
    @NonNull
    public final byte[] value;

    public BigPayload(@NonNull String key, @NonNull byte[] value) {
        this.key = key;
        this.value = value;
    }
}
