/*
 * Runs as a dispatcher thread that takes queued requests one at a time and hands each to an
 * executor. High-priority requests go to the injected priority executor; all others go to a serial
 * executor created here. enqueue drops a request when an entry with the same request name is
 * already queued or is the one being dispatched, so duplicates are judged by getRequestName. Each
 * dispatched request runs executeRequest, which sends it and lets it handle the response. It
 * repeats while the attempt fails, hasMoreUrls allows it and the queue is running, sleeping for
 * the request's retry delay between attempts.
 */
package com.yandex.metrica.impl;

import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.yandex.metrica.impl.attributes.RequestConfig;
import com.yandex.metrica.impl.attributes.SerialExecutor;
import com.yandex.metrica.impl.attributes.ServiceConfig;

import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Processing queue for request tasks
 */
public class NetworkTaskQueue extends Thread {
    private final BlockingQueue<QueueEntry> queue;

    private final Object queueLock;
    private final Object runLock;
    /**
     * Holds the entry most recently taken. The finally block clears it once the entry has been
     * handed to its executor, so enqueue's check against it covers only that hand-off, not the
     * request's execution.
     */
    private volatile QueueEntry currentEntry;
    @NonNull
    private final Executor priorityExecutor;

    /**
     * Volatile because the dispatcher loop and executeRequest on executor threads both read it.
     */
    private volatile boolean running;

    private Executor defaultExecutor;
    private RequestSender requestSender;

    @SuppressWarnings("WeakerAccess")
    public NetworkTaskQueue(@NonNull ServiceConfig config, @NonNull Executor priorityExecutor) {
        queue = new LinkedBlockingQueue<QueueEntry>();
        queueLock = new Object();
        runLock = new Object();
        running = true;
        this.priorityExecutor = priorityExecutor;

        defaultExecutor = new SerialExecutor();
        String.format(Locale.US, "[%s:%s]", "NetworkTaskQueue", config.toString());

        requestSender = new RequestSender();
    }

    public void enqueue(NetworkRequest task) {
        // The lock makes the duplicate check and the offer one step, so two concurrent enqueues of
        // the same name cannot both add it.
        synchronized (queueLock) {
            QueueEntry entry = new QueueEntry(task);
            // Equality is by request name only, so a different instance with the same name counts
            // as a duplicate and is dropped.
            boolean enqueued = queue.contains(entry) || entry.equals(currentEntry);
            if (!enqueued) {
                queue.offer(entry);
            }
        }
    }

    @Override
    public void run() {
        while (running) {
            try {
                synchronized (runLock) {
                    /* Nothing */
                }
                // Blocks until an entry is available.
                currentEntry = queue.take();

                NetworkRequest request = currentEntry.request;
                Executor executor = selectExecutor(request);
                executor.execute(new RequestRunnable(request));
            } catch (InterruptedException e) {
                // An interrupt ends the queue: a take would throw at once from now on.
                Thread.currentThread().interrupt();
                break;
            } finally {
                synchronized (runLock) {
                    currentEntry = null;
                }
            }
        }
    }

    @VisibleForTesting
    Executor selectExecutor(NetworkRequest request) {
        return request.isHighPriority() ? priorityExecutor : defaultExecutor;
    }

    void executeRequest(NetworkRequest request) throws InterruptedException {
        boolean repeatRequest = request.shouldRetry();
        RequestConfig requestConfig = request.getRequestConfig();

        // An invalid config cancels sending entirely, but onFinish still runs below.
        if (repeatRequest && !requestConfig.isValid()) {
            repeatRequest = false;
        }

        // Example: shouldRetry is true and the first send fails with 503 while another host is
        // left, so the loop sleeps for getRetryDelay milliseconds and sends again; a 400 makes
        // hasMoreUrls false and ends the loop.
        while (running && repeatRequest) {
            requestSender.send(request);

            boolean success = request.handleResponse();
            // Recorded after every attempt, so hasResult is true once any send has happened.
            request.setSuccessful(success);
            repeatRequest = !success && request.hasMoreUrls();

            if (repeatRequest) {
                Thread.sleep(request.getRetryDelay());
            }
        }
        // Skipped if the sleep is interrupted or if send or handleResponse throws.
        request.onFinish();
    }

    private class RequestRunnable implements Runnable {

        private final NetworkRequest request;

        private RequestRunnable(NetworkRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            try {
                executeRequest(request);
            } catch (InterruptedException e) {
                // Restores the interrupt flag on the executing thread instead of dropping it.
                Thread.currentThread().interrupt();
            }
        }
    }

    private static class QueueEntry {
        @NonNull
        final NetworkRequest request;
        private final String name;

        private QueueEntry(@NonNull NetworkRequest request) {
            this.request = request;
            this.name = request.getRequestName();
        }

        @Override
        public boolean equals(Object o) {
            boolean result;
            if (this == o) {
                result = true;
            } else if (o == null || getClass() != o.getClass()) {
                result = false;
            } else {
                QueueEntry that = (QueueEntry) o;
                // Only name is compared, and hashCode uses the same field so the two stay
                // consistent.
                result = name.equals(that.name);
            }
            return result;
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }
    }
}
