package com.yandex.metrica.impl.attributes;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

/**
 * Ties the passive listener and the last-known source to one processor. Every non-null fix from
 * either one goes through LocationProcessor.
 */
public class LocationController {
    @NonNull
    private LocationUpdater updater;

    @NonNull
    private LocationProcessor locationProcessor;

    @NonNull
    private LastKnownLocationSource lastKnownSource;

    @NonNull
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(@Nullable Location location) {
            if (location != null) {
                locationProcessor.processLocation(location);
            }
        }

        @Override
        public void onProviderDisabled(String s) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }
    };

    public LocationController(
            @NonNull Context context,
            @NonNull Looper looper,
            @NonNull AppSettings appSettings,
            @Nullable LocationManager locationManager,
            @Nullable SessionConfig sessionConfig,
            @NonNull LocationRequestSender locationRequestSender,
            @NonNull StatusHolder statusHolder) {
        // Public entry point. It builds the processor and the last-known source from the given
        // arguments.
        this(
                context,
                looper,
                locationManager,
                new LocationUpdaterFactory(),
                new LocationProcessor(context, appSettings, sessionConfig, locationRequestSender, statusHolder),
                new LastKnownLocationSource(context, locationManager)
        );
    }

    public void processLastKnown() {
        // Nothing is processed when no last-known location is available.
        if (lastKnownSource.getLastKnownLocation() != null) {
            locationProcessor.processLocation(lastKnownSource.getLastKnownLocation());
        }
    }

    /**
     * This is the location recorded by the processor, and it stays null until a first fix has been
     * processed.
     */
    @Nullable
    public Location getProcessedLocation() {
        return locationProcessor.getLastLocation();
    }

    @VisibleForTesting
    LocationController(
            @NonNull Context context,
            @NonNull Looper looper,
            @Nullable LocationManager locationManager,
            @NonNull LocationUpdaterFactory locationUpdaterFactory,
            @NonNull LocationProcessor locationProcessor,
            @NonNull LastKnownLocationSource lastKnownLocationSource) {
        this.lastKnownSource = lastKnownLocationSource;
        // Field initializers run before this body, so locationListener is already set when it is
        // handed to the updater.
        this.updater = locationUpdaterFactory.createUpdater(context, looper, locationManager, locationListener);
        this.locationProcessor = locationProcessor;
    }


    @Nullable
    public Location getLastKnownLocation() {
        return lastKnownSource.getLastKnownLocation();
    }

    public void startListening() {
        updater.startUpdates();
    }

    public void stopListening() {
        updater.stopUpdates();
    }

    /**
     * Existing providers receive these values only on their next processLocation call.
     */
    public void updateSettings(@NonNull AppSettings appSettings,
                               @Nullable SessionConfig sessionConfig) {
        locationProcessor.updateConfig(appSettings, sessionConfig);
    }

    /**
     * Lets the test constructor supply a different updater.
     */
    static class LocationUpdaterFactory {
        @NonNull
        public LocationUpdater createUpdater(Context context, Looper looper, LocationManager manager, LocationListener listener) {
            return new LocationUpdater(context, looper, manager, listener);
        }
    }
}
