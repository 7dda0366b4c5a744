/*
 * Takes one snapshot of the wifi access points and cells around, stores it as a JSON network
 * record keyed by the current time, then asks the request sender to send what is stored. The
 * caller supplies the wifi wrapper, the device info holder, the status holder and the sender; only
 * the record parser and the clock are made here.
 */
package com.yandex.metrica.impl.attributes;

import android.content.Context;
import android.support.annotation.NonNull;

import com.yandex.metrica.impl.DeviceInfoHolder;

import org.json.JSONArray;

/**
 * Stores one record of the networks around (wifi access points and cells), then lets the sender
 * check whether the stores are due to be sent.
 */
class NetworkLocationSource {

    @NonNull
    private final DeviceInfoHolder deviceInfoHolder;
    @NonNull
    private final WifiManagerWrapper wifiManagerWrapper;
    @NonNull
    private final LocationRequestSender requestSender;
    @NonNull
    private final StatusHolder statusHolder;
    @NonNull
    private final LocationRecordParser recordParser;
    /**
     * Made here, not passed in, so record times always come from the system clock.
     */
    @NonNull
    private final TimeProvider timeProvider = new Clock();

    NetworkLocationSource(@NonNull Context context,
                          @NonNull DeviceInfoHolder deviceInfoHolder,
                          @NonNull WifiManagerWrapper wifiManagerWrapper,
                          @NonNull LocationRequestSender requestSender,
                          @NonNull StatusHolder statusHolder) {
        this.deviceInfoHolder = deviceInfoHolder;
        this.wifiManagerWrapper = wifiManagerWrapper;
        this.requestSender = requestSender;
        this.statusHolder = statusHolder;
        this.recordParser = new LocationRecordParser(context);
    }

    public void start() {
        JSONArray wifiAccessPoints = wifiManagerWrapper.getWifiAccessPoints();
        JSONArray cells = deviceInfoHolder.getCells();
        // Nothing is stored or sent only when both lookups return null; one non-null array is
        // enough for a record.
        if (wifiAccessPoints != null || cells != null) {
            // One timestamp is both the storage key and the time inside the JSON, so the two
            // always match.
            long now = timeProvider.currentTimeMillis();
            statusHolder.saveNetworkRecord(now, recordParser.toJson(now, wifiAccessPoints, cells));
            requestSender.sendLocations();
        }
    }
}
