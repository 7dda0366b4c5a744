/*
 * Static helpers that return a default in place of a null string or boxed value; the private
 * constructor keeps the class from being instantiated.
 */
package com.yandex.metrica.impl.attributes;

import android.support.annotation.Nullable;

public final class ValueUtils {

    private ValueUtils() {
    }

    public static String stringOrDefault(@Nullable String value, String defaultValue) {
        return value == null ? defaultValue : value;
    }

    public static boolean booleanOrDefault(@Nullable Boolean value, boolean defaultValue) {
        // The Boolean is unboxed only on the non-null branch, so a null returns the default
        // instead of throwing.
        return value == null ? defaultValue : value;
    }

    public static int intOrDefault(@Nullable Integer value, int defaultValue) {
        return value == null ? defaultValue : value;
    }
}
