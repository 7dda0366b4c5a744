package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Stores the records of the networks around while a session config is in force, in the status
 * storage the sender reads.
 */
class StatusHolder {

    @Nullable
    private volatile SessionConfig sessionConfig;
    @NonNull
    private final StatusStorage statusStorage;

    StatusHolder(@Nullable SessionConfig sessionConfig,
                 @NonNull LocationStorage locationStorage,
                 @NonNull StatusStorage statusStorage) {
        this.sessionConfig = sessionConfig;
        this.statusStorage = statusStorage;
    }

    // Dropped without a session config, as LocationSaver drops fixes.
    public void saveNetworkRecord(long collectionTime, @NonNull String record) {
        if (sessionConfig != null) {
            statusStorage.insert(collectionTime, record);
        }
    }

    public void updateSessionConfig(@Nullable SessionConfig sessionConfig) {
        this.sessionConfig = sessionConfig;
    }
}
