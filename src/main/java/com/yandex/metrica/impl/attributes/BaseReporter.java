package com.yandex.metrica.impl.attributes;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.yandex.metrica.InternalReporter;
import com.yandex.metrica.impl.EventType;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.Executor;

/**
 * Stores reported events in its component on its executor, off the caller's thread.
 */
public abstract class BaseReporter implements InternalReporter {
    @NonNull
    protected final Executor executor;
    @NonNull
    protected final Context context;
    @NonNull
    protected final String apiKey;
    // Set when the reporter is activated.
    volatile ReportingComponent component;

    protected BaseReporter(@NonNull Executor executor, @NonNull Context context, @NonNull String apiKey) {
        this.executor = executor;
        this.context = context;
        this.apiKey = apiKey;
    }

    @Override
    public void reportEvent(@NonNull final String name, @Nullable final String value) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                component.storeEvent(EventType.REGULAR.getCode(), name, value);
            }
        });
    }

    /**
     * Stored on the caller's thread: the process may end as soon as this returns.
     */
    @Override
    public void reportUnhandledException(@NonNull Throwable exception) {
        StringWriter stackTrace = new StringWriter();
        exception.printStackTrace(new PrintWriter(stackTrace));
        component.storeEvent(EventType.CRASH.getCode(), exception.getClass().getName(), stackTrace.toString());
    }
}
