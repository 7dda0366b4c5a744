package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;

import java.util.Map;

/**
 * A store of records (string values under long keys) waiting to be sent.
 */
interface StorageItem {

    int getRecordsCount();

    // Device clock, ms; 0 when nothing was inserted.
    long getLastInsertTime();

    // The records with the smallest keys, in ascending key order.
    @NonNull
    Map<Long, String> readRecords(int limit);

    // A later value for the same key replaces the earlier one.
    void insert(long key, @NonNull String value);

    // Removes the records whose keys are at most key.
    void deleteUpTo(long key);
}
