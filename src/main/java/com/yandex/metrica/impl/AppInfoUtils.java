package com.yandex.metrica.impl;

import android.support.annotation.Nullable;

import java.util.Map;

public final class AppInfoUtils {

    private AppInfoUtils() {
    }

    public static boolean isEmptyMap(@Nullable Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
