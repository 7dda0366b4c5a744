/*
 * Picks the most recent cached fix across all location providers, without asking for new fixes.
 */
package com.yandex.metrica.impl.attributes;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.yandex.metrica.impl.PermissionChecker;

/**
 * The system's last-known fix.
 */
class LastKnownLocationSource {

    @NonNull
    private final Context context;
    @Nullable
    private final LocationManager locationManager;

    LastKnownLocationSource(@NonNull Context context, @Nullable LocationManager locationManager) {
        this.context = context;
        this.locationManager = locationManager;
    }

    // The newest of the providers' last-known fixes; null without a location permission.
    @Nullable
    @SuppressWarnings("MissingPermission")
    public Location getLastKnownLocation() {
        // && binds tighter than ||, so this returns null when there is no manager or when neither
        // fine nor coarse permission is granted; either permission alone is enough.
        if (locationManager == null
                || !PermissionChecker.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                && !PermissionChecker.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return null;
        }
        Location newest = null;
        try {
            for (String provider : locationManager.getAllProviders()) {
                Location location = locationManager.getLastKnownLocation(provider);
                // Only a strictly newer fix replaces the kept one, so on equal times the provider
                // listed first keeps its fix.
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            // A SecurityException from any provider discards the fixes already found and yields
            // null.
            return null;
        }
        return newest;
    }
}
