/*
 * Retry contract: schedule an attempt, record failures, ask whether to retry.
 */
package com.yandex.metrica.impl.attributes;

public interface Retrier {
    boolean shouldRetry();
    void markFailure();
    void schedule();
}
