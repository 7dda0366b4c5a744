package com.yandex.metrica.impl.attributes;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A fix together with the collection mode and the receive time (ms, device clock) recorded when it
 * arrived. incrementalId is the storage key. It is null for wrappers built by the three-argument
 * constructor, as in LocationSaver.
 */
class LocationWrapper {
    /**
     * Public field, read directly by LocationRequest.toLocationProto.
     */
    @NonNull
    public SessionConfig.CollectionMode collectionMode;
    @Nullable
    private Long incrementalId;
    /**
     * Kept separately from location.getTime(), which is the fix time.
     */
    private long receiveTimestamp;
    @NonNull
    private Location location;


    public LocationWrapper(@NonNull final SessionConfig.CollectionMode collectionMode,
                           final long reciveTimestamp,
                           @NonNull final Location location) {
        this(collectionMode, reciveTimestamp, location, null);
    }

    public LocationWrapper(@NonNull final SessionConfig.CollectionMode collectionMode,
                           final long reciveTimestamp,
                           @NonNull final Location location,
                           @Nullable final Long incrementalId) {
        this.collectionMode = collectionMode;
        this.incrementalId = incrementalId;
        this.receiveTimestamp = reciveTimestamp;
        this.location = location;
    }

    @NonNull
    @Override
    public String toString() {
        return "LocationWrapper{" +
                "collectionMode=" + collectionMode +
                ", mIncrementalId=" + incrementalId +
                ", mReceiveTimestamp=" + receiveTimestamp +
                ", mLocation=" + location +
                '}';
    }

    @Nullable
    public Long getIncrementalId() {
        return incrementalId;
    }

    public long getReceiveTimestamp() {
        return receiveTimestamp;
    }

    @NonNull
    public Location getLocation() {
        return location;
    }
}
