package com.yandex.metrica.impl;

import android.support.annotation.Nullable;

/**
 * The kinds of stored events a report carries, by their code in the store and the report.
 */
public enum EventType {
    CRASH(3),
    REGULAR(4);

    private final int code;

    EventType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Nullable
    public static EventType fromCode(int code) {
        for (EventType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}
