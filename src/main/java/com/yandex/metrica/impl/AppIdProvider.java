package com.yandex.metrica.impl;

import android.content.Context;
import android.support.annotation.NonNull;

public class AppIdProvider {

    // The app is known to the server by its package name.
    @NonNull
    public static String getAppId(@NonNull Context context) {
        return context.getPackageName();
    }
}
