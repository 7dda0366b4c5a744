/*
 * A link of the fix chain that keeps the latest non-null fix for readers on any thread.
 */
package com.yandex.metrica.impl.attributes;

import android.location.Location;
import android.support.annotation.Nullable;

/**
 * Remembers the last fix that went through its parent.
 */
class LocationReader extends LocationRequestBase {

    @Nullable
    private volatile Location lastLocation;

    LocationReader(@Nullable RequestHolder parent) {
        super(parent);
    }

    @Override
    public void onLocationReceived(@Nullable Location location, @Nullable SessionConfig sessionConfig) {
        // A null fix leaves the previous one in place rather than clearing it.
        if (location != null) {
            lastLocation = location;
        }
    }

    @Nullable
    public Location getLastLocation() {
        return lastLocation;
    }
}
