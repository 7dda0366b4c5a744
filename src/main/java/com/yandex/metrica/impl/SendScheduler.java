package com.yandex.metrica.impl;

import android.support.annotation.NonNull;

import com.yandex.metrica.impl.attributes.ReportingComponent;
import com.yandex.metrica.impl.attributes.ThreadCreator;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Dispatches the stored events of every registered component now and then, so events that were
 * not sent when stored (limit not reached, host down) go out later.
 */
public class SendScheduler {
    static final long PERIOD_SECONDS = 90;

    private final List<ReportingComponent> components = new CopyOnWriteArrayList<ReportingComponent>();
    private ScheduledExecutorService timer;

    /**
     * Starts the periodic dispatch; later calls do nothing.
     */
    public synchronized void start() {
        if (timer == null) {
            timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(@NonNull Runnable runnable) {
                    Thread thread = ThreadCreator.createThread("YMM-SS", runnable);
                    thread.setDaemon(true);
                    return thread;
                }
            });
            timer.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    dispatch();
                }
            }, PERIOD_SECONDS, PERIOD_SECONDS, TimeUnit.SECONDS);
        }
    }

    /**
     * The component's stored events are sent each period.
     */
    public void register(@NonNull ReportingComponent component) {
        components.add(component);
    }

    /**
     * Queues a fresh report of the component's stored events.
     */
    public void send(@NonNull ReportingComponent component) {
        component.getNetworkTaskQueue().enqueue(ReportTask.createFactory().create(component));
    }

    void dispatch() {
        for (ReportingComponent component : components) {
            send(component);
            component.getNetworkTaskQueue().enqueue(LegacyReportTask.createLegacyFactory().create(component));
        }
    }
}
