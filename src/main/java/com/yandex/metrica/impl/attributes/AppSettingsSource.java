package com.yandex.metrica.impl.attributes;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * What a component's startup config is built for.
 */
public interface AppSettingsSource {

    @NonNull
    Context getContext();

    @NonNull
    ComponentConfig.Arguments getComponentId();

    boolean isAutoTrackingEnabled();

    boolean isRevenueEnabled();
}
