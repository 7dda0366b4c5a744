package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs its tasks one at a time, in the order given, on its own background thread. A task that
 * throws does not stop the ones after it.
 */
public class SerialExecutor implements Executor {
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<Runnable>();
    private Thread worker;

    @Override
    public synchronized void execute(@NonNull Runnable task) {
        tasks.add(task);
        if (worker == null) {
            worker = ThreadCreator.createThread("YMM-SE", new Runnable() {
                @Override
                public void run() {
                    runTasks();
                }
            });
            worker.setDaemon(true);
            worker.start();
        }
    }

    private void runTasks() {
        while (true) {
            Runnable task;
            try {
                task = tasks.take();
            } catch (InterruptedException e) {
                return;
            }
            try {
                task.run();
            } catch (RuntimeException ignored) {
            }
        }
    }
}
