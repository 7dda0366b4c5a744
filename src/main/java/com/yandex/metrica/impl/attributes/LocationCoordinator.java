package com.yandex.metrica.impl.attributes;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.yandex.metrica.impl.DeviceInfoHolder;

/**
 * Wires location listening, network state reporting and sending. One LocationRequestSender and one
 * StatusHolder are shared by all parts, so they work on the same storages.
 */
class LocationCoordinator {

    @NonNull
    private final LocationController locationController;
    @NonNull
    private final NetworkLocationSource stateReporter;
    @NonNull
    private final LocationRequestSender requestSender;
    @NonNull
    private final StatusHolder statusHolder;

    public LocationCoordinator(@NonNull Context context,
                               @NonNull AppSettings appSettings,
                               @NonNull Looper looper,
                               @Nullable SessionConfig sessionConfig,
                               @NonNull LocationStorage locationStorage,
                               @NonNull StatusStorage statusStorage) {

        // getSystemService can return null, and every component that takes the manager accepts a
        // nullable one.
        this(context, looper,
                appSettings,
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE),
                DeviceInfoHolder.getInstance(context),
                WifiManagerWrapper.getInstance(context),
                sessionConfig,
                new LocationRequestSender(
                        context,
                        appSettings,
                        sessionConfig,
                        locationStorage,
                        statusStorage),
                new StatusHolder(sessionConfig, locationStorage, statusStorage));
    }

    private LocationCoordinator(@NonNull Context context,
                                @NonNull Looper looper,
                                @NonNull AppSettings appSettings,
                                @Nullable LocationManager locationManager,
                                @NonNull DeviceInfoHolder deviceInfoHolder,
                                @NonNull WifiManagerWrapper wifiManagerWrapper,
                                @Nullable SessionConfig sessionConfig,
                                @NonNull LocationRequestSender locationRequestSender,
                                @NonNull StatusHolder statusHolder) {
        this(new LocationController(
                        context,
                        looper,
                        appSettings,
                        locationManager,
                        sessionConfig,
                        locationRequestSender,
                        statusHolder),
                new NetworkLocationSource(
                        context,
                        deviceInfoHolder,
                        wifiManagerWrapper,
                        locationRequestSender,
                        statusHolder),
                locationRequestSender,
                statusHolder
        );
    }

    /**
     * The last-known fix is processed before network reporting starts. Live updates still need
     * startListening.
     */
    public void startAll() {
        locationController.processLastKnown();
        stateReporter.start();
    }

    /**
     * This is the fix recorded by the processor, which can differ from the system's last-known
     * location returned below.
     */
    @Nullable
    public Location getLastLocation() {
        return locationController.getProcessedLocation();
    }

    @Nullable
    public Location getLastKnownLocation() {
        return locationController.getLastKnownLocation();
    }

    /**
     * Runs the whole send loop on the calling thread.
     */
    public void sendRequests() {
        requestSender.sendLocations();
    }

    public void startListening() {
        locationController.startListening();
    }

    public void stopListening() {
        locationController.stopListening();
    }

    @VisibleForTesting
    LocationCoordinator(@NonNull LocationController locationController,
                        @NonNull NetworkLocationSource stateReporter,
                        @NonNull LocationRequestSender requestSender,
                        @NonNull StatusHolder statusHolder) {
        this.locationController = locationController;
        this.stateReporter = stateReporter;
        this.requestSender = requestSender;
        this.statusHolder = statusHolder;
    }

    /**
     * Controller, sender and status holder each keep their own session config, so all three are
     * updated together to stay consistent.
     */
    public void updateSettings(@NonNull AppSettings appSettings, @Nullable SessionConfig sessionConfig) {
        locationController.updateSettings(appSettings, sessionConfig);
        requestSender.updateSettings(appSettings, sessionConfig);
        statusHolder.updateSessionConfig(sessionConfig);

    }
}
