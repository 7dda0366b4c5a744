package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.yandex.metrica.impl.StringUtils;

public final class ProtoStringUtils {

    private ProtoStringUtils() {
    }

    /**
     * As StringUtils.chooseNotEmpty, but "" instead of null, since proto string fields take no null.
     */
    @NonNull
    public static String chooseNotEmpty(@Nullable String preferred, @Nullable String fallback) {
        String value = StringUtils.chooseNotEmpty(preferred, fallback);
        return value == null ? "" : value;
    }
}
