package com.yandex.metrica.impl;

import com.yandex.metrica.impl.attributes.SerialExecutor;

import java.util.concurrent.Executor;

public class ExecutorHolder {
    // Shared by the network queues for their high-priority requests.
    public static final Executor defaultExecutor = new SerialExecutor();
}
