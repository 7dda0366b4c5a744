/*
 * Holds one process-wide instance that owns a single AppEnvironment and a single SendScheduler, so
 * every caller of getInstance shares the same objects.
 */
package com.yandex.metrica.impl;

import android.support.annotation.NonNull;

/**
 * The library's process-wide services.
 */
public class ServiceLocator {
    /**
     * Built when the class loads, so getInstance needs no locking and never returns null.
     */
    private static final ServiceLocator instance = new ServiceLocator();

    private final AppEnvironment appEnvironment = new AppEnvironment();
    private final SendScheduler sendScheduler = new SendScheduler();

    @NonNull
    public static ServiceLocator getInstance() {
        return instance;
    }

    @NonNull
    public AppEnvironment getAppEnvironment() {
        return appEnvironment;
    }

    @NonNull
    public SendScheduler getSendScheduler() {
        return sendScheduler;
    }
}
