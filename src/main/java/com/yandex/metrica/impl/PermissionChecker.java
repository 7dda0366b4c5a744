/*
 * Reports whether the calling process or this app holds the named permission, by comparing
 * Android's check result with PERMISSION_GRANTED.
 */
package com.yandex.metrica.impl;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

public class PermissionChecker {

    public static boolean hasPermission(@NonNull Context context, @NonNull String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
