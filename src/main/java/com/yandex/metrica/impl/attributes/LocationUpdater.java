package com.yandex.metrica.impl.attributes;

import android.Manifest;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.yandex.metrica.impl.PermissionChecker;

import java.util.concurrent.TimeUnit;

/**
 * Subscribes the listener to the passive provider on the given looper, so callbacks run on that
 * looper's thread.
 */
class LocationUpdater {

    /**
     * Minimum time between updates passed to requestLocationUpdates. The minimum distance is 0, so
     * only time limits updates.
     */
    static final long minUpdateIntervalMs = TimeUnit.SECONDS.toMillis(1);
    static final long maxWaitIntervalMs = TimeUnit.SECONDS.toMillis(10);

    @Nullable
    private LocationManager locationManager;

    @NonNull
    private LocationListener listener;

    @NonNull
    private Looper looper;

    @NonNull
    private Context context;

    public LocationUpdater(@NonNull Context context,
                           @NonNull Looper looper,
                           @Nullable LocationManager locationManager,
                           @NonNull LocationListener listener) {
        this.context = context;
        this.looper = looper;
        this.locationManager = locationManager;
        this.listener = listener;
        new Handler(this.looper);
    }

    @SuppressWarnings("MissingPermission")
    public void startUpdates() {
        // Without fine location permission or a location manager, this does nothing.
        if (PermissionChecker.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (locationManager != null) {
                // Exceptions from the manager are swallowed, so a failed registration leaves no
                // listener and reports no error.
                try {
                    locationManager.requestLocationUpdates(
                            LocationManager.PASSIVE_PROVIDER,
                            minUpdateIntervalMs,
                            0,
                            listener,
                            looper
                    );
                } catch (Exception e) {}
            }
        }
    }

    public void stopUpdates() {
        if (locationManager != null) {
            try {
                // Removal is attempted even if startUpdates never registered the listener.
                locationManager.removeUpdates(listener);
            } catch (Exception e) {}
        }
    }

}
