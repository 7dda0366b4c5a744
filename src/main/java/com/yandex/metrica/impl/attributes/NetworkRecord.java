package com.yandex.metrica.impl.attributes;

import android.support.annotation.Nullable;

import org.json.JSONArray;

/**
 * One stored record of the networks around: its storage key, its collection time and what was
 * seen, each array null when the record has none.
 */
class NetworkRecord {

    private final long key;
    private final long value;
    @Nullable
    private final JSONArray wifiAccessPoints;
    @Nullable
    private final JSONArray cells;

    NetworkRecord(long key, long value, @Nullable JSONArray wifiAccessPoints, @Nullable JSONArray cells) {
        this.key = key;
        this.value = value;
        this.wifiAccessPoints = wifiAccessPoints;
        this.cells = cells;
    }

    public long getKey() {
        return key;
    }

    public long getValue() {
        return value;
    }

    @Nullable
    public JSONArray getWifiAccessPoints() {
        return wifiAccessPoints;
    }

    @Nullable
    public JSONArray getCells() {
        return cells;
    }
}
