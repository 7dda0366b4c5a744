/*
 * Retry policy whose markFailure blocks the calling thread for a random, growing delay before
 * counting the failure.
 */
package com.yandex.metrica.impl.attributes;

public class BackoffRetryPolicy extends RetryPolicy {
    private RandomBackoff backoff;

    public BackoffRetryPolicy(int maxAttempts) {
        super(maxAttempts);
        backoff = new RandomBackoff(maxAttempts);
    }

    @Override
    public void markFailure() {
        // Backoff delay;
        try {
            Thread.sleep(backoff.nextDelay());
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the failure below is still counted.
            Thread.currentThread().interrupt();
        }
        super.markFailure();
    }
}
