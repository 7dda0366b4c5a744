package com.yandex.metrica.impl.attributes;

import android.content.Context;
import android.support.annotation.NonNull;

import com.yandex.metrica.impl.ServiceLocator;

/**
 * Builds a fresh request for every send. Each request captures the current settings, identifiers
 * and advertising info, and takes a new request id.
 */
class LocationRequestFactory {

    public LocationRequest createLocationRequest(@NonNull final Context context,
                                                 @NonNull final AppSettings appSettings,
                                                 @NonNull final SessionConfig sessionConfig) {

        RequestConfig requestConfig = new RequestConfig.RequestConfigBuilder(context)
                .build(new RequestConfig.RequestConfigInput(appSettings, sessionConfig));
        return new LocationRequest(
                context,
                requestConfig,
                ServiceLocator.getInstance().getAppEnvironment()
        );
    }

}
