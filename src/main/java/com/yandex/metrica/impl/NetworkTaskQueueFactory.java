/*
 * Builds a NetworkTaskQueue for a service config, names its thread after the config, and starts it
 * before returning, so the caller gets a queue that is already taking work. The no-argument form
 * uses ExecutorHolder.defaultExecutor for priority requests.
 */
package com.yandex.metrica.impl;

import android.support.annotation.NonNull;

import com.yandex.metrica.impl.attributes.ServiceConfig;
import com.yandex.metrica.impl.attributes.ThreadCreator;

import java.util.concurrent.Executor;

public class NetworkTaskQueueFactory {
    @NonNull
    private Executor priorityExecutor;

    public NetworkTaskQueueFactory() {
        this(ExecutorHolder.defaultExecutor);
    }

    public NetworkTaskQueueFactory(@NonNull Executor priorityExecutor) {
        this.priorityExecutor = priorityExecutor;
    }

    public NetworkTaskQueue createQueue(@NonNull ServiceConfig config) {
        NetworkTaskQueue dispatcher = new NetworkTaskQueue(config, priorityExecutor);
        dispatcher.setName(ThreadCreator.threadName("YMM-NC[" + config + "]"));
        dispatcher.start();
        return dispatcher;
    }
}
