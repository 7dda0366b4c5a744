/*
 * Each status carries the int code sent in the report. fromValue maps a stored code back and falls
 * back to UNKNOWN.
 */
package com.yandex.metrica.impl;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Whether an event is the first of its kind on the device.
 */
public enum FirstOccurrenceStatus {
    UNKNOWN(0),
    FIRST_OCCURRENCE(1),
    NON_FIRST_OCCURRENCE(2);

    private final int value;

    FirstOccurrenceStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @NonNull
    public static FirstOccurrenceStatus fromValue(@Nullable Integer value) {
        if (value != null) {
            for (FirstOccurrenceStatus status : values()) {
                // Unboxes the code; for example 2 gives NON_FIRST_OCCURRENCE, while 7 or null
                // gives UNKNOWN.
                if (status.value == value) {
                    return status;
                }
            }
        }
        return UNKNOWN;
    }
}
