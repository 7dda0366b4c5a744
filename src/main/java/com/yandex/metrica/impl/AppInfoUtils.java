package com.yandex.metrica.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

public class AppInfoUtils {

    @Nullable
    public static String getAppVersionName(@NonNull Context context, @NonNull String packageName) {
        PackageInfo info = getPackageInfo(context, packageName);
        return info == null ? null : info.versionName;
    }

    @Nullable
    public static String getAppBuildNumber(@NonNull Context context, @NonNull String packageName) {
        PackageInfo info = getPackageInfo(context, packageName);
        return info == null ? null : String.valueOf(info.versionCode);
    }

    @Nullable
    private static PackageInfo getPackageInfo(@NonNull Context context, @NonNull String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isEmptyMap(@Nullable Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
