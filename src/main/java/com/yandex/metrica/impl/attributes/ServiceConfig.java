package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;

/**
 * What a network queue serves; its name shows in the queue's thread name.
 */
public class ServiceConfig {
    @NonNull
    private final String name;

    public ServiceConfig(@NonNull String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
