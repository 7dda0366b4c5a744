/*
 * Wraps a listener so that build hands back the same instance unchanged; the private constructor
 * makes of the only way to create one.
 */
package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;

public class EventListenerBuilder<T> {
    @NonNull
    private final EventListener<T> listener;

    private EventListenerBuilder(@NonNull EventListener<T> listener) {
        this.listener = listener;
    }

    public static <T> EventListenerBuilder<T> of(@NonNull EventListener<T> listener) {
        return new EventListenerBuilder<T>(listener);
    }

    @NonNull
    public EventListener<T> build() {
        return listener;
    }
}
