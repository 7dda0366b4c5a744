/*
 * Holds one fixed set of session settings: the collection mode sits behind a getter, while the
 * three numeric limits are public final fields set once here.
 */
package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;

/**
 * How location records are collected and when they are flushed to the server.
 */
public class SessionConfig {

    public enum CollectionMode {
        FOREGROUND, BACKGROUND
    }

    @NonNull
    private final CollectionMode collectionMode;
    /**
     * Record count that triggers a flush; the constructor stores any int as given, without range
     * checks.
     */
    public final int recordsCountToFlush;
    // Milliseconds.
    public final long flushInterval;
    /**
     * Cap on records per send, set apart from the flush threshold so the two can differ.
     */
    public final int maxRecordsToSend;

    public SessionConfig(@NonNull CollectionMode collectionMode,
                         int recordsCountToFlush,
                         long flushInterval,
                         int maxRecordsToSend) {
        this.collectionMode = collectionMode;
        this.recordsCountToFlush = recordsCountToFlush;
        this.flushInterval = flushInterval;
        this.maxRecordsToSend = maxRecordsToSend;
    }

    @NonNull
    public CollectionMode getCollectionMode() {
        return collectionMode;
    }
}
