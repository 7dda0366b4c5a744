package com.yandex.metrica.impl;

import android.support.annotation.Nullable;
import android.text.TextUtils;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * preferred unless it is null or empty, else fallback.
     */
    @Nullable
    public static String chooseNotEmpty(@Nullable String preferred, @Nullable String fallback) {
        return TextUtils.isEmpty(preferred) ? fallback : preferred;
    }
}
