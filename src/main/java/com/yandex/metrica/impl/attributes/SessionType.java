/*
 * Maps the two session kinds to the integer codes 0 and 1 and back; fromCode scans values() in
 * declaration order and returns the first constant whose code matches.
 */
package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;

public enum SessionType {
    FOREGROUND(0),
    BACKGROUND(1);

    private final int code;

    SessionType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * An unknown code reads as a foreground session.
     */
    @NonNull
    public static SessionType fromCode(int code) {
        for (SessionType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return FOREGROUND;
    }
}
