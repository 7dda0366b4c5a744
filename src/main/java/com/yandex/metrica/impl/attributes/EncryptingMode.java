package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;

/**
 * How a stored event value is encrypted. The library stores values as they are.
 */
public enum EncryptingMode {
    NONE(0);

    private final int value;

    EncryptingMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @NonNull
    public static EncryptingMode fromValue(int value) {
        for (EncryptingMode mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        return NONE;
    }
}
