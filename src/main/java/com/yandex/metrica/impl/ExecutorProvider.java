package com.yandex.metrica.impl;

import android.support.annotation.NonNull;

import com.yandex.metrica.impl.attributes.SerialExecutor;

import java.util.concurrent.Executor;

public class ExecutorProvider {
    // Serial, so a reporter's events are stored in the order they were reported.
    private static final Executor executor = new SerialExecutor();

    @NonNull
    public static Executor getExecutor() {
        return executor;
    }
}
