/*
 * Counts failures against maxAttempts; shouldRetry needs a pending schedule and fewer attempts
 * than the maximum.
 */
package com.yandex.metrica.impl.attributes;

public class RetryPolicy implements Retrier {
    private final int maxAttempts;
    protected int attempts = 0;
    private boolean scheduled;

    public RetryPolicy(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    @Override
    public boolean shouldRetry() {
        return scheduled && attempts < maxAttempts;
    }

    @Override
    public void markFailure() {
        attempts++;
        // A retry needs a fresh schedule call after each failure.
        scheduled = false;
    }

    @Override
    public void schedule() {
        scheduled = true;
    }
}
