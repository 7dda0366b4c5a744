package com.yandex.metrica.impl.attributes;

import android.content.Context;
import android.support.annotation.NonNull;

import com.yandex.metrica.InternalReporterConfig;
import com.yandex.metrica.impl.SendScheduler;
import com.yandex.metrica.impl.ServiceLocator;

import java.util.concurrent.Executor;

/**
 * A reporter the caller activates with its own config.
 */
public class ManualReporter extends BaseReporter {

    public ManualReporter(@NonNull Executor executor, @NonNull Context context, @NonNull String apiKey) {
        super(executor, context, apiKey);
    }

    /**
     * Sets up the component events are stored in and hands it to the send scheduler.
     */
    public void activate(@NonNull InternalReporterConfig config) {
        component = new ReportingComponent(context, config.apiKey, config.reportsLimit);
        SendScheduler scheduler = ServiceLocator.getInstance().getSendScheduler();
        scheduler.register(component);
        scheduler.start();
    }
}
