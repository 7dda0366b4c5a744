/*
 * Carries the AppSettings of a startup as one final, non-null field.
 */
package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;

public class StartupEvent {
    @NonNull
    public final AppSettings settings;

    public StartupEvent(@NonNull AppSettings settings) {
        this.settings = settings;
    }
}
