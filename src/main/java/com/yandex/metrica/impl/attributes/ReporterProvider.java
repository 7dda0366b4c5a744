/*
 * Hands out an internal reporter from a static cache, always obtained with the same fixed key. The
 * cache's executor is fetched once, when the class initializes.
 */
package com.yandex.metrica.impl.attributes;

import android.content.Context;
import android.support.annotation.NonNull;

import com.yandex.metrica.InternalReporterConfig;
import com.yandex.metrica.impl.ExecutorProvider;

import java.util.concurrent.Executor;

public class ReporterProvider {
    private static final ReporterCache<ManualReporter> reporterHolder = new ReporterCache<ManualReporter>(ExecutorProvider.getExecutor()) {
        @Override
        protected BaseReporter createReporter(@NonNull Executor callerExecutor, @NonNull Context context, @NonNull String apiKey) {
            // The reporter is activated with a reports limit of 1 before it is returned, so a
            // caller receives it ready to report.
            ManualReporter reporter = new ManualReporter(callerExecutor, context, apiKey);
            reporter.activate(InternalReporterConfig.newBuilder("00000000-0000-0000-0000-000000000000").withReportsLimit(1).build());
            return reporter;
        }
    };

    public static com.yandex.metrica.InternalReporter getReporter(@NonNull Context context) {
        return reporterHolder.obtain(context, "00000000-0000-0000-0000-000000000000");
    }
}
