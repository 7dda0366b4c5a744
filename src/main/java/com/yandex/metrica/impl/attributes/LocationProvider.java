package com.yandex.metrica.impl.attributes;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Handles the fixes of one location provider (the processor keeps one per provider name): each
 * newer fix is saved, then the sender checks whether the stores are due to be sent.
 */
class LocationProvider {

    @Nullable
    private SessionConfig sessionConfig;
    @NonNull
    private final LocationSaver saver;
    @NonNull
    private final LocationRequestSender requestSender;
    @Nullable
    private Location lastLocation;

    LocationProvider(@Nullable String providerName,
                     @Nullable SessionConfig sessionConfig,
                     @NonNull LocationSaver saver,
                     @NonNull LocationRequestSender requestSender,
                     @NonNull StatusHolder statusHolder) {
        this.sessionConfig = sessionConfig;
        this.saver = saver;
        this.requestSender = requestSender;
    }

    public void processLocation(@NonNull Location location) {
        // A fix no newer than this provider's last one is dropped.
        if (lastLocation != null && location.getTime() <= lastLocation.getTime()) {
            return;
        }
        lastLocation = location;
        saver.handleLocation(location, sessionConfig);
        requestSender.sendLocations();
    }

    public void updateSettings(@NonNull AppSettings appSettings, @Nullable SessionConfig sessionConfig) {
        this.sessionConfig = sessionConfig;
    }
}
