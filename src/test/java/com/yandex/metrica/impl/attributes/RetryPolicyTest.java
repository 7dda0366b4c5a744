/*
 * Checks RetryPolicy and RandomBackoff: a retry is allowed only after schedule() and only while
 * failures stay below the maximum, and random delays stay under a bound that doubles up to a cap.
 */
package com.yandex.metrica.impl.attributes;

import static org.junit.Assert.*;

import org.junit.Test;

public class RetryPolicyTest {

    @Test
    public void retriesOnlyWhenScheduledAndUntilMaxAttempts() {
        // Traced with a maximum of 2: no retry before schedule; a retry after it; none after
        // markFailure; and after a second failure, schedule no longer allows one.
        RetryPolicy policy = new RetryPolicy(2);
        assertFalse(policy.shouldRetry());
        policy.schedule();
        assertTrue(policy.shouldRetry());
        policy.markFailure();
        assertFalse(policy.shouldRetry());
        policy.schedule();
        policy.markFailure();
        policy.schedule();
        assertFalse(policy.shouldRetry());
    }

    @Test
    public void backoffBoundDoublesUpToMaximumPower() {
        RandomBackoff backoff = new RandomBackoff(2);
        // On the first call the delay is drawn below 2. Later calls draw below 4 and never more.
        assertTrue(backoff.nextDelay() < 2);
        int largest = 0;
        for (int i = 0; i < 200; i++) {
            int delay = backoff.nextDelay();
            assertTrue(delay >= 0 && delay < 4);
            largest = Math.max(largest, delay);
        }
        // Over 200 draws from 0 to 3, missing 3 is very unlikely, so reaching it shows the bound
        // really grew to 4.
        assertEquals(3, largest);

        // From the 31st call on, the bound stays the largest int.
        RandomBackoff widest = new RandomBackoff(31);
        // Forty calls go past the 31st, and delays must stay non-negative there too.
        for (int i = 0; i < 40; i++) {
            assertTrue(widest.nextDelay() >= 0);
        }

        // With a maximum of 1, a single failure exhausts the retries even after a new schedule.
        BackoffRetryPolicy policy = new BackoffRetryPolicy(1);
        policy.schedule();
        assertTrue(policy.shouldRetry());
        policy.markFailure();
        policy.schedule();
        assertFalse(policy.shouldRetry());
    }
}
