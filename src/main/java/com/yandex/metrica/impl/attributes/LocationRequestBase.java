/*
 * Base of a tree of fix handlers. Creating a link with a parent registers it under that parent,
 * and handleLocation runs the link's own handler first, then passes the same fix and config to
 * each child, depth first in registration order.
 */
package com.yandex.metrica.impl.attributes;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A link of the fix chain: it handles a fix, then its own links get it.
 */
abstract class LocationRequestBase implements RequestHolder {

    @NonNull
    private final List<LocationRequestBase> requests = new ArrayList<LocationRequestBase>();

    LocationRequestBase(@Nullable RequestHolder parent) {
        if (parent != null) {
            // Registration happens in the constructor, so a child is wired in as soon as it is
            // built.
            parent.addRequest(this);
        }
    }

    @Override
    public void addRequest(@NonNull LocationRequestBase request) {
        requests.add(request);
    }

    public void handleLocation(@Nullable Location location, @Nullable SessionConfig sessionConfig) {
        onLocationReceived(location, sessionConfig);
        for (LocationRequestBase request : requests) {
            request.handleLocation(location, sessionConfig);
        }
    }

    public abstract void onLocationReceived(@Nullable Location location, @Nullable SessionConfig sessionConfig);
}
