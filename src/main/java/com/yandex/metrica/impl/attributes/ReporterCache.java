/*
 * Keeps one reporter per api key for as long as the cache lives: the first obtain for a key makes
 * it through the subclass's createReporter, and each later obtain returns that same object. obtain
 * is synchronized, so two threads asking for a new key at once still get one reporter.
 */
package com.yandex.metrica.impl.attributes;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * One reporter per api key, made on first demand.
 */
public abstract class ReporterCache<T extends BaseReporter> {
    @NonNull
    private final Executor executor;
    private final Map<String, BaseReporter> reporters = new HashMap<String, BaseReporter>();

    public ReporterCache(@NonNull Executor executor) {
        this.executor = executor;
    }

    protected abstract BaseReporter createReporter(@NonNull Executor executor, @NonNull Context context, @NonNull String apiKey);

    @NonNull
    public synchronized BaseReporter obtain(@NonNull Context context, @NonNull String apiKey) {
        BaseReporter reporter = reporters.get(apiKey);
        if (reporter == null) {
            // Only the application context is handed on, so a cached reporter does not hold on to
            // the caller's context.
            reporter = createReporter(executor, context.getApplicationContext(), apiKey);
            reporters.put(apiKey, reporter);
        }
        return reporter;
    }
}
