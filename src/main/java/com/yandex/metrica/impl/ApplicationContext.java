package com.yandex.metrica.impl;

import android.content.Context;
import android.support.annotation.Nullable;

/**
 * The running application's context, for the few places that are given none.
 */
public class ApplicationContext {

    @Nullable
    public static Context get() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
