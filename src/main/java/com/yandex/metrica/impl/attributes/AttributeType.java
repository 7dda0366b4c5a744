/*
 * Maps an attribute key number to a readable type name for logs.
 */
package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;

/**
 * Names of the attribute keys, for log messages.
 */
public final class AttributeType {

    private AttributeType() {
    }

    @NonNull
    public static String getTypeName(int key) {
        // Keys 0 to 3 have names; any other key, negatives included, gives "unknown".
        switch (key) {
            case 0:
                return "string";
            case 1:
                return "number";
            case 2:
                return "counter";
            case 3:
                return "boolean";
            default:
                return "unknown";
        }
    }
}
