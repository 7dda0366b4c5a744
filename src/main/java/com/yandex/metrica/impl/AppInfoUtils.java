/*
 * Static helpers used across the library. The version lookups return null when the package is not
 * installed. The cursor close swallows errors. The emptiness checks treat null as empty. There is
 * also a bounded list copy and an SDK level check.
 */
package com.yandex.metrica.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class AppInfoUtils {

    @Nullable
    public static String getAppVersionName(@NonNull Context context, @NonNull String packageName) {
        PackageInfo info = getPackageInfo(context, packageName);
        return info == null ? null : info.versionName;
    }

    @Nullable
    public static String getAppBuildNumber(@NonNull Context context, @NonNull String packageName) {
        // versionCode is the int build number, returned as text; for example 42 becomes "42".
        PackageInfo info = getPackageInfo(context, packageName);
        return info == null ? null : String.valueOf(info.versionCode);
    }

    @Nullable
    private static PackageInfo getPackageInfo(@NonNull Context context, @NonNull String packageName) {
        try {
            // Flags 0 asks for the basic package fields only; an unknown package gives null
            // instead of an exception.
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static void closeQuietly(@Nullable Cursor cursor) {
        // Skips null and already closed cursors, and drops any exception thrown by close.
        if (cursor != null && !cursor.isClosed()) {
            try {
                cursor.close();
            } catch (Exception e) {
                // nothing to do
            }
        }
    }

    /**
     * Null counts as empty, so callers need no separate null check.
     */
    public static boolean isEmpty(@Nullable Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmptyCollection(@Nullable Collection<?> collection) {
        return isEmpty(collection);
    }

    public static boolean isEmptyMap(@Nullable Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isEmptyBytes(@Nullable byte[] bytes) {
        return bytes == null || bytes.length == 0;
    }

    /**
     * Copies at most count leading items into a new list that does not track the source. For
     * example, a size 3 list with count 5 gives all 3 items. A negative count throws.
     */
    public static <T> List<T> takeFirst(List<T> list, int count) {
        return new ArrayList<T>(list.subList(0, Math.min(count, list.size())));
    }

    /**
     * Compares against the running device's SDK level, so for example 21 is true on any device at
     * level 21 or above.
     */
    public static boolean isApiLevelAtLeast(int level) {
        return Build.VERSION.SDK_INT >= level;
    }
}
